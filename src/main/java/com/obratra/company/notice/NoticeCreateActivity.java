/*
 * Lets a user write a company notice and send it to the server. The company id comes in as an
 * intent extra. onCreate uses it to set up both people pickers and the attachment view, and submit
 * adds it to the form data. submit hides the keyboard first, then reads the form and posts it to
 * the add endpoint. On success it broadcasts a list refresh event, shows a toast and closes the
 * screen.
 */
package com.obratra.company.notice;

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
    private long companyId;

    /**
     * The company id travels as a long extra named "companyId", which onCreate reads back.
     */
    public static void startActivity(Context context, long companyId){
        Intent intent = new Intent(context, NoticeCreateActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_notice_create);

        // If the extra is missing this is 0, and 0 is then passed unchanged to the pickers, the
        // attachment view and the submitted form.
        companyId = getIntent().getLongExtra("companyId", 0);

        // Both people pickers share this single argument object, so they query the same
        // relation-user list for the same company.
        JSONObject peopleArgs = new JSONObject();
        peopleArgs.put("companyId", companyId);
        getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/company/relationUser/list/v1", peopleArgs);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/company/relationUser/list/v1", peopleArgs);

        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(true,companyId);
    }


    /**
     * The View parameter is not used.
     */
    public void submit(View view) {
        // The work runs inside the hide callback, so the form is read only after the keyboard has
        // been hidden.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject json = getView(R.id.form, JFormView.class).getFormData();
                // When the form returns null, no request is sent and no message is shown here.
                if (json != null) {
                    // This is put after the form is read, so it replaces any form field that is
                    // also named companyId.
                    json.put("companyId", companyId);
                    Log.d(tag, JSON.toJSONString(json, true));

                    RequestConfig conf = new RequestConfig();
                    conf.mask = true;
                    Http.request(NoticeCreateActivity.this, "/company/bulletin/add/v1", json, conf, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String originResponse) {
                            // NoticeListActivity registers a handler for EventSystem.ListRefresh
                            // that reloads every tab. Posting it before finish() means the list
                            // shows the new notice when the user returns to it.
                            EventBus.getDefault().post(new EventSystem.ListRefresh());
                            Toast.makeText(NoticeCreateActivity.this, "公告发布成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
