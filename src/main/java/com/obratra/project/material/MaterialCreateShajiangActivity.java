/*
 * Screen for placing a mortar material order from one fixed form layout. onCreate reads projectId
 * and runs the shared picker setup. submit hides the keyboard, reads the form, adds projectId and
 * posts it to the addMortar endpoint. On success it broadcasts a list refresh, shows a toast and
 * closes.
 */
package com.obratra.project.material;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class MaterialCreateShajiangActivity extends MaterialCreate {

    private static final String tag = MaterialCreateShajiangActivity.class.getSimpleName();

    private long projectId;

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, MaterialCreateShajiangActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_material_create_shajiang);

        // Defaults to 0 when no extra was set; the value is used both for the pickers and in the
        // submitted parameters.
        projectId = getIntent().getLongExtra("projectId", 0);

        super.init(projectId);
    }

    public void submit(View view) {
        // The form is read only in the callback, once the keyboard is hidden.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject params = getView(R.id.form, JFormView.class).getFormData();
                // A null form result stops the submission, so no request goes out.
                if (params == null)
                    return;
                params.put("projectId", projectId);

                // Logs the outgoing parameters as pretty-printed JSON under the class-name tag.
                Log.d(tag, JSON.toJSONString(params, true));

                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(MaterialCreateShajiangActivity.this, "/project/material/addMortar/v1", params, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String message) {
                        // The event is posted before finish() so list screens subscribed to
                        // ListRefresh can reload after the screen closes.
                        EventBus.getDefault().post(new EventSystem.ListRefresh());
                        Toast.makeText(MaterialCreateShajiangActivity.this, "材料下单成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

}
