/*
 * Detail screen for a mortar material order. fillFirstView shows a loading state, then fetches the
 * record by materialId from the info endpoint with caching on. It appends a unit to the volume,
 * formats createTime, binds the fields through ViewModel and wires the delete button. A missing
 * object is treated as deleted: a toast is shown and the screen closes.
 */
package com.obratra.project.material;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class MaterialInfoShajiangActivity extends MaterialInfo {

    private long orderId;

    public static void startActivity(Context context, long orderId, boolean jumpToFeedback) {
        Intent intent = new Intent(context, MaterialInfoShajiangActivity.class);
        intent.putExtra("orderId", orderId);
        // Stored under orderId, which MaterialInfo reads back into materialId.
        intent.putExtra("jumpToFeedback", jumpToFeedback);
        context.startActivity(intent);
    }

    @Override
    public void fillFirstView(View detail) {
        LoadingLayout vLoading = detail.findViewById(R.id.loading);
        vLoading.showLoading();

        JSONObject params = new JSONObject();
        params.put("materialId", materialId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/project/material/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                JSONObject object = data.getJSONObject("object");
                if(object!=null){
                    // Adds the cubic-metre unit to the stere text before binding, e.g. "12.5"
                    // becomes "12.5m³".
                    object.put("stere", object.getString("stere") + "m³");
                    // Replaces the numeric createTime with yyyy-MM-dd HH:mm text so the bound view
                    // shows the formatted date.
                    object.put("createTime", TimeUtil.format(object.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    new ViewModel(detail, object);

                    // Loading is hidden only when a record arrived; otherwise the screen closes.
                    vLoading.hideLoading();

                    JSONObject query = new JSONObject();
                    query.put("materialId", materialId);
                    // Passes the delete button, the record, the delete endpoint and a materialId
                    // query to Util.initDelete.
                    Util.initDelete(getView(R.id.delete), object, "/project/material/delete/v1", query);
                } else {
                    Toast.makeText(MaterialInfoShajiangActivity.this, "材料下单已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.p_material_info_shajiang;
    }

}
