/*
 * Screen for placing a general material order that can hold several model rows. onCreate reads
 * projectId, runs the shared picker setup and adds the first row. Later rows come from addModel,
 * and each one except the first can be removed with its own delete button. submit collects the
 * whole form, adds projectId and posts it to the addCommon endpoint, then broadcasts a list
 * refresh and closes.
 */
package com.obratra.project.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class MaterialCreateGeneralActivity extends MaterialCreate {

    private static final String tag = MaterialCreateGeneralActivity.class.getSimpleName();

    private long projectId;

    /**
     * Container holding one inflated row per model; its child count at the moment a row is added
     * decides whether that row gets a delete button.
     */
    private LinearLayout models;

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, MaterialCreateGeneralActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_material_create_general);

        // Defaults to 0 when the launcher set no extra; the value is passed on unchanged to init
        // and to the request.
        projectId = getIntent().getLongExtra("projectId", 0);
        models = getView(R.id.models, LinearLayout.class);

        super.init(projectId);

        // Adds the first row at once; because the container is still empty, this row's delete
        // button is hidden.
        addModel(null);
    }

    public void addModel(View view) {
        // Inflated with no parent, so the row's layout params are supplied later at addView.
        View newView = getLayoutInflater().inflate(R.layout.p_material_create_general_model, null);

        View vDelete = newView.findViewById(R.id.delete);
        // The row itself is stored as the button's tag, so the listener removes exactly the row
        // its button belongs to.
        vDelete.setTag(newView);
        vDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View model = (View) view.getTag();
                models.removeView(model);
            }
        });
        // Only a row added to an empty container loses its delete button, so the first row can
        // never be removed, while rows two and three keep theirs.
        if(models.getChildCount() == 0){
            vDelete.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds 14 dp of top spacing above each row, converted to pixels for the screen's density.
        params.setMargins(0, PixUtil.dip2px(this, 14), 0, 0);
        models.addView(newView, params);
    }

    public void submit(View view) {
        // The form is read only inside the callback, after the keyboard has been hidden.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject params = getView(R.id.form, JFormView.class).getFormData();
                // A null form result ends the submission without sending any request.
                if (params == null)
                    return;
                params.put("projectId", projectId);

                Log.d(tag, JSON.toJSONString(params, true));

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(MaterialCreateGeneralActivity.this, "/project/material/addCommon/v1", params, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        // The refresh event is posted before finish() so ListRefresh subscribers
                        // can reload; then a success toast is shown and the screen closes.
                        EventBus.getDefault().post(new EventSystem.ListRefresh());
                        Toast.makeText(MaterialCreateGeneralActivity.this, "材料下单成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

}
