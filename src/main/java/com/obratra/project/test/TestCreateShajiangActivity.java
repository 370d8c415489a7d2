/*
 * Submits a mortar test form to the add-mortar endpoint. onCreate points the member picker at the
 * project user list and gives the privacy and attachment views the project id from the intent.
 * submit then changes the numeric text fields to integers before sending. A successful reply posts
 * a list refresh event, shows a toast and finishes the screen.
 */
package com.obratra.project.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JPrivacyEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

/**
 * 发布砂浆试验
 */
public class TestCreateShajiangActivity extends BaseActivity {

    private static final String tag = "TestCreateShajiangActivity";
    private long projectId;

    public static void startActivity(Context c, long projectId) {
        Intent intent = new Intent(c, TestCreateShajiangActivity.class);
        intent.putExtra("projectId", projectId);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_test_create_shajiang);

        // Defaults to 0 when the extra is missing. This value is used both for the picker params
        // and for the submitted form.
        projectId = getIntent().getLongExtra("projectId", 0);

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        // The picker loads its choices from the project user list, filtered by the params object
        // built just above.
        getView(R.id.tixingList, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);//提醒成员
        getView(R.id.privacy, JPrivacyEditView.class).setProjectId(projectId);
        getView(R.id.attach, JAttachEditView.class).setCloudFileInfo(false, projectId);
    }

    public void submit(View view) {
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject form = getView(R.id.form, JFormView.class).getFormData();
                // A null form stops here, before any conversion or request.
                if (form == null) {
                    return;
                }

                form.put("projectId", projectId);//项目ID

                // remindDay is optional. An empty or missing value is left as it is, while text
                // such as "7" becomes the integer 7.
                if (!StringUtil.isEmpty(form.getString("remindDay"))) {
                    form.put("remindDay", Integer.parseInt(form.getString("remindDay")));
                }

                // Only index 0 of blockArray is read, and its expireDay is parsed with no empty
                // check. The form must therefore supply blockArray with at least one entry whose
                // expireDay is numeric text. For example, "28" becomes 28.
                JSONObject block = form.getJSONArray("blockArray").getJSONObject(0);
                block.put("expireDay", Integer.parseInt(block.getString("expireDay")));

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(TestCreateShajiangActivity.this, "/project/test/addMortar/v1", form, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String requestId) {
                        //通知列表刷新
                        EventBus.getDefault().post(new EventSystem.ListRefresh());
                        Toast.makeText(TestCreateShajiangActivity.this, "试验发布成功", Toast.LENGTH_SHORT).show();
                        // The refresh event and the toast come before finish, and all three happen
                        // only on success.
                        finish();
                    }
                });
            }
        });
    }

}
