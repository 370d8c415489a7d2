/*
 * Collects feedback from a form and posts it to the server. submit first hides the soft keyboard
 * and reads the form only in that callback, so submission waits for the keyboard to close.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.juicer.view.JFormView;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {

    public static void startActivity(Context activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置NavigationBar颜色
        ScreenUtil.setNavigationBackgroundColor(this, getResources().getColor(R.color.gray_3));

        setContentView(R.layout.feedback);
    }

    /**
     * 提交
     */
    public void submit(final View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            public void onHided() {
                // A null result from getFormData means no request is sent. Otherwise the form's
                // data is posted as is, with the mask flag set on the request.
                JSONObject content = getView(R.id.form, JFormView.class).getFormData();
                if (content != null) {
                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(FeedbackActivity.this, "/user/suggest/add/v1", content, config, new Response() {
                        // The screen stays open after success and only shows a thank-you toast.
                        public void onSuccess(JSONObject object, String tip) {
                            Toast.makeText(FeedbackActivity.this, "反馈成功, 非常感谢您的宝贵意见!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
