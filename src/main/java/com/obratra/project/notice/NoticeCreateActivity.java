/*
 * Collects and publishes a project bulletin. onCreate points two people-picker fields at the
 * project's related-user list and sets up the attachment field with the project id. submit hides
 * the keyboard first, then reads the form, adds projectId and posts it to the bulletin-add
 * endpoint. On success it posts a ListRefresh event, which the list screens in this document
 * register handlers for. It then shows a toast and closes.
 */
package com.obratra.project.notice;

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

public class NoticeCreateActivity extends BaseActivity {

    private static final String tag = NoticeCreateActivity.class.getSimpleName();

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, NoticeCreateActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    private long projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_notice_create);

        projectId = getIntent().getLongExtra("projectId", 0);
        // One params object carrying projectId is shared by both pickers, and both use the same
        // relation-user list endpoint.
        JSONObject data = new JSONObject();
        data.put("projectId", projectId);

        getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/project/relationUser/list/v1", data);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/project/relationUser/list/v1", data);
        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
    }

    public void submit(View view) {
        // Form reading and the request run in the onHided callback, only after the keyboard has
        // been hidden, not directly on the click.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JFormView form = getView(R.id.form, JFormView.class);
                JSONObject data = form.getFormData();
                // When getFormData returns null, no request is sent and the screen stays open with
                // no message from this code.
                if (data != null) {
                    // projectId from the launching intent is added to whatever fields the form
                    // produced.
                    data.put("projectId", projectId);
                    // Logs the outgoing payload as pretty-printed JSON at debug level.
                    Log.d(tag, JSON.toJSONString(data, true));

                    RequestConfig config = new RequestConfig();
                    // mask is enabled for this request; list screens set cache instead.
                    config.mask = true;

                    Http.request(NoticeCreateActivity.this, "/project/bulletin/add/v1", data, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject object, String url) {
                            // send broadcast
                            EventBus.getDefault().post(new EventSystem.ListRefresh());

                            // After the refresh event, a short success toast is shown, and finish
                            // closes this screen.
                            Toast.makeText(NoticeCreateActivity.this, "公告发布成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
