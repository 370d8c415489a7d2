/*
 * Shows a concrete test's details. fillFirstView requests the test info for the inherited testId
 * and formats the creation time and remind days. For each block it adds visibility flags and unit
 * text for the two expiry fields, then binds the test to the view and wires up the delete control.
 * If the reply has no test, it shows a toast and closes the screen.
 */
package com.obratra.project.test;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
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
 * 混凝土试验详情
 */
public class TestInfoTongActivity extends TestInfo {

    public static void startActivity(Context c, long testId) {
        Intent intent = new Intent(c, TestInfoTongActivity.class);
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
        config.cache = true;

        Http.request(this, "/project/test/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String requestId) {
                JSONObject test = data.getJSONObject("test");
                if (test != null) {
                    {
                        // createTime becomes text in the pattern yyyy-MM-dd HH:mm.
                        test.put("createTime", TimeUtil.format(test.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                        // A missing remindDay reads as 0, which gives "0天". A value of 3 gives
                        // "3天".
                        test.put("remindDay", test.getIntValue("remindDay") + "天");

                        // blockArray must be present, and every block in it is processed.
                        JSONArray array = test.getJSONArray("blockArray");
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject block = array.getJSONObject(i);
                            // A missing or zero value gives false, so the flag stored here is what
                            // separates a real value from an absent one.
                            boolean expireDayVisible = block.getIntValue("expireDay") > 0;
                            block.put("expireDayVisible", expireDayVisible);
                            if (expireDayVisible) {
                                // The suffix is added only when the value is positive. For
                                // example, 28 becomes "28天", while 0 stays numeric.
                                block.put("expireDay", block.getIntValue("expireDay") + "天");
                            }
                            boolean expireAirVisible = block.getIntValue("expireAir") > 0;
                            block.put("expireAirVisible", expireAirVisible);
                            if (expireAirVisible) {
                                // For example, 20 becomes "20°C". When the flag is false the value
                                // is left untouched.
                                block.put("expireAir", block.getIntValue("expireAir") + "°C");
                            }
                        }
                    }

                    // Binding comes after the flags and text are set, so the view receives both.
                    new ViewModel(view, test);
                    loadingLayout.hideLoading();

                    //初始化删除
                    JSONObject params = new JSONObject();
                    params.put("testId", testId);
                    // The delete control receives the whole test object and the testId params.
                    Util.initDelete(getView(R.id.delete), test, "/project/test/delete/v1", params);
                } else {
                    // A reply without a test is treated as a deleted test, and the screen closes.
                    Toast.makeText(TestInfoTongActivity.this, "试验已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.p_test_info_tong;
    }

}
