/*
 * Collects a general test form, adds the project id passed in by the launching intent, and sends
 * the form to the add-common endpoint. onCreate reads the project id once and passes it to the
 * privacy view and the attachment view, and submit reuses the same id. If the extra is missing,
 * every one of them gets 0. A successful reply posts a list refresh event, shows a toast and
 * closes the screen.
 */
package com.obratra.project.test;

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
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JPrivacyEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

/**
 * 发布一般试验
 */
public class TestCreateGeneralActivity extends BaseActivity {

    private static final String tag = "TestCreateGeneralActivity";
    private long projectId;

    /**
     * The id is stored under the "projectId" extra, which onCreate reads back, so the two keys
     * must stay the same.
     */
    public static void startActivity(Context c, long projectId) {
        Intent intent = new Intent(c, TestCreateGeneralActivity.class);
        intent.putExtra("projectId", projectId);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_test_create_general);

        // getLongExtra falls back to 0 when the extra is absent.
        projectId = getIntent().getLongExtra("projectId", 0);

        getView(R.id.privacy, JPrivacyEditView.class).setProjectId(projectId);
        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
    }

    public void submit(View view) {
        // The form is read only inside the hide callback, after the keyboard has been dismissed.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject form = getView(R.id.form, JFormView.class).getFormData();
                // A null form ends the submission here, and no request is sent.
                if (form == null) {
                    return;
                }

                // The id is added after the form is read, so it replaces any form field with the
                // same name.
                form.put("projectId", projectId);//项目ID

                Log.d(tag, JSON.toJSONString(form, true));

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(TestCreateGeneralActivity.this, "/project/test/addCommon/v1", form, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String requestId) {
                        //通知列表刷新
                        EventBus.getDefault().post(new EventSystem.ListRefresh());
                        Toast.makeText(TestCreateGeneralActivity.this, "试验发布成功", Toast.LENGTH_SHORT).show();
                        // finish is called only from onSuccess, so the screen stays open in every
                        // other case.
                        finish();
                    }
                });
            }
        });
    }

}
