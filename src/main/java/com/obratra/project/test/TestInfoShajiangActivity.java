/*
 * Shows a mortar test's details. fillFirstView requests the test info for the inherited testId and
 * rewrites several numeric fields as display text. It then binds the test to the view and wires up
 * the delete control. If the reply has no test, it shows a toast and closes the screen.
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
 * 砂浆试验详情
 */
public class TestInfoShajiangActivity extends TestInfo {

    public static void startActivity(Context c, long testId) {
        Intent intent = new Intent(c, TestInfoShajiangActivity.class);
        intent.putExtra("testId", testId);
        c.startActivity(intent);
    }

    @Override
    public void fillFirstView(final View view) {
        final LoadingLayout loadingLayout = view.findViewById(R.id.loading);
        // The loading layout is hidden only on the path where a test was returned.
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
                        // getIntValue yields 0 for a missing remindDay, so 7 becomes "7天" and a
                        // missing value becomes "0天".
                        test.put("remindDay", test.getIntValue("remindDay") + "天");

                        // blockArray must be present in the reply. Every block's expireDay gets
                        // the same suffix, so 28 becomes "28天".
                        JSONArray array = test.getJSONArray("blockArray");
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject block = array.getJSONObject(i);
                            block.put("expireDay", block.getIntValue("expireDay") + "天");
                        }
                    }

                    // Binding comes after every rewrite, so the view sees only the text forms.
                    new ViewModel(view, test);
                    loadingLayout.hideLoading();

                    //初始化删除
                    JSONObject params = new JSONObject();
                    params.put("testId", testId);
                    // The delete control receives the whole test object and the testId params.
                    Util.initDelete(getView(R.id.delete), test, "/project/test/delete/v1", params);
                } else {
                    // A reply without a test is treated as a deleted test, and the screen closes.
                    Toast.makeText(TestInfoShajiangActivity.this, "试验已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public int getLayout() {
        return R.layout.p_test_info_shajiang;
    }

}
