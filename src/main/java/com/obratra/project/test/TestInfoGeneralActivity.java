/*
 * Shows a general test's details. fillFirstView requests the test info for the inherited testId,
 * formats its creation time, binds the test to the view and wires up the delete control. If the
 * reply has no test, it shows a toast and closes the screen.
 */
package com.obratra.project.test;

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

/**
 * 一般试验详情
 */
public class TestInfoGeneralActivity extends TestInfo {

    public static void startActivity(Context c, long testId) {
        Intent intent = new Intent(c, TestInfoGeneralActivity.class);
        intent.putExtra("testId", testId);
        c.startActivity(intent);
    }

    @Override
    public void fillFirstView(final View view) {
        final LoadingLayout loadingLayout = view.findViewById(R.id.loading);
        // The loading layout stays visible until a reply arrives that contains a test.
        loadingLayout.showLoading();

        JSONObject params = new JSONObject();
        params.put("testId", testId);

        RequestConfig config = new RequestConfig();
        // The request is made with the cache flag set on its config.
        config.cache = true;

        Http.request(this, "/project/test/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String requestId) {
                JSONObject test = data.getJSONObject("test");
                if (test != null) {
                    {
                        // The numeric createTime is replaced by text in the pattern yyyy-MM-dd
                        // HH:mm before binding. After this point the field holds a String, not a
                        // number.
                        test.put("createTime", TimeUtil.format(test.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    }

                    // Binding happens only after formatting, so the view receives the text values.
                    new ViewModel(view, test);
                    loadingLayout.hideLoading();

                    //初始化删除
                    JSONObject params = new JSONObject();
                    params.put("testId", testId);
                    // The delete control comes from the activity through getView, not from the
                    // passed view, and it receives the whole test object together with the testId
                    // params.
                    Util.initDelete(getView(R.id.delete), test, "/project/test/delete/v1", params);
                } else {
                    // A reply without a test is treated as a deleted test, and the screen closes.
                    Toast.makeText(TestInfoGeneralActivity.this, "试验已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.p_test_info_general;
    }

}
