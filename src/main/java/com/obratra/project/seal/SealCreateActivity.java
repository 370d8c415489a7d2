/*
 * Builds a form for creating a seal record under one project and posts it to the server. onCreate
 * takes the project id from the launching intent, points both people pickers at the project's user
 * list, and sets up the attachment field for that project. submit hides the keyboard first and
 * only then reads the form, adds the project id and sends it. On success it posts a list-refresh
 * event, shows a toast and closes the screen.
 */
package com.obratra.project.seal;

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
import com.obratra.app.jview.JSelectPeopleEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class SealCreateActivity extends BaseActivity {
    private static final String tag = SealCreateActivity.class.getSimpleName();

    /**
     * The id travels as the "projectId" extra, which onCreate reads back under the same key.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, SealCreateActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private long projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_seal_create);

        // Falls back to 0 when the extra is absent, so callers are expected to launch through
        // startActivity.
        projectId = getIntent().getLongExtra("projectId", 0);

        // One meta object is shared by both pickers, so both request people filtered by this
        // project.
        JSONObject meta = new JSONObject();
        meta.put("projectId", this.projectId);


        getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", meta);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", meta);

        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, this.projectId);
    }

    public void submit(View v){
        // The form is read inside the hide callback, so it runs only after the keyboard has been
        // dismissed.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject formData = getView(R.id.form, JFormView.class).getFormData();
                // When getFormData returns null nothing is sent and the screen stays open.
                if (formData != null) {
                    formData.put("projectId", projectId);
                    Log.d(tag, JSON.toJSONString(formData, true));

                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(SealCreateActivity.this, "/project/seal/add/v1", formData, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject response, String message) {
                            // SealListActivity registers a handler for this event type that
                            // reloads every one of its tabs.
                            EventBus.getDefault().post(new EventSystem.ListRefresh());

                            Toast.makeText(SealCreateActivity.this, "隐蔽通知成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
