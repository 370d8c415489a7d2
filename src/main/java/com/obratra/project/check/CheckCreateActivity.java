/*
 * Form screen for publishing a new inspection in a project, optionally prefilled from a JSON
 * template passed as a string extra. onCreate points both people pickers at the project's user
 * list, adds the first question row, fills location and content from the template if there is one,
 * and shows a guide keyed by this class name. addQuestion appends further question rows, each with
 * its own delete button. submit waits for the keyboard to hide, collects the form, adds projectId
 * and posts it to the add endpoint. On success it broadcasts ListRefresh so list screens reload,
 * then closes.
 */
package com.obratra.project.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JAudioEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.view.JFormView;

import org.greenrobot.eventbus.EventBus;

public class CheckCreateActivity extends BaseActivity {
    private static final String tag = CheckCreateActivity.class.getSimpleName();
    private long projectId;
    /**
     * The template as the raw JSON string from the intent; null when the screen was opened without
     * one.
     */
    private String template;

    public static void startActivity(Context context, long projectId) {
        startActivity(context, projectId, null);
    }

    /**
     * A null template adds no extra, so onCreate reads null and skips prefilling.
     */
    public static void startActivity(Context context, long projectId, JSONObject template) {
        Intent intent = new Intent(context, CheckCreateActivity.class);
        intent.putExtra("projectId", projectId);
        if (template != null)
            intent.putExtra("template", template.toJSONString());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_check_create);
        projectId = getIntent().getLongExtra("projectId", 0);
        template = getIntent().getStringExtra("template");

        // 责任人， 抄送人
        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        // The responsible-person picker and the copy-to picker both load from the project user
        // list, sharing one params object that holds projectId.
        getView(R.id.fuzeren, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);
        getView(R.id.fuzeren, JSelectPeopleEditView.class).setFilterSelf(false);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setPeopleListData("/project/user/list/v1", params);
        getView(R.id.chaosong, JSelectPeopleEditView.class).setFilterSelf(false);

        // The first row is added while the container is empty, so its delete button is hidden and
        // that row cannot be removed.
        addQuestion(null);

        // 检查模版
        if (!StringUtil.isEmpty(template)) {
            // Template keys read are location and content, each with an audio URL, audio id and
            // audio time; a missing time reads as 0 through getLongValue.
            JSONObject obj = JSON.parseObject(template);
            getView(R.id.buwei, JAudioEditView.class).setData(obj.getString("location"),
                    obj.getString("locationAudioUrl"), obj.getString("locationAudioId"),
                    obj.getLongValue("locationAudioTime"));
            getView(R.id.shixiang, JAudioEditView.class).setData(obj.getString("content"),
                    obj.getString("contentAudioUrl"), obj.getString("contentAudioId"),
                    obj.getLongValue("contentAudioTime"));
        }

        // 显示引导
        Util.showGuide(this, CheckCreateActivity.class.getName()+".GuideCheckCreate", R.layout.guide_check);
    }

    /**
     * The View argument is not used; onCreate passes null when adding the first row.
     */
    public void addQuestion(View view) {
        final LinearLayout questions = getView(R.id.questions, LinearLayout.class);
        View item = ViewUtil.inflate(this, R.layout.p_check_create_question);
        View delete = item.findViewById(R.id.delete);
        // The delete button carries its own row as its tag, so the shared listener removes exactly
        // that row.
        delete.setTag(item);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questions.removeView((View)v.getTag());
            }
        });
        if (questions.getChildCount() == 0)
            delete.setVisibility(View.GONE);
        ((JAttachEditView)item.findViewById(R.id.attach)).setCloudFileInfo(false, projectId);
        ViewUtil.addView(questions, item, true, false, 14, 0, 0, 0);
    }

    public void submit(View view) {
        // The form is read only inside onHided, after the keyboard has been dismissed.
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                JSONObject data = getView(R.id.form, JFormView.class).getFormData();
                // When getFormData returns null, no request is sent and the screen stays open.
                if (data != null) {
                    data.put("projectId", projectId);
                    Log.d(tag, JSON.toJSONString(data, true));
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(CheckCreateActivity.this, "/project/check/add/v1", data, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject result, String message) {
                            // ListRefresh makes listening screens such as CheckListActivity and
                            // ApproveListActivity reload from their first page before this screen
                            // finishes.
                            EventBus.getDefault().post(new EventSystem.ListRefresh());
                            Toast.makeText(CheckCreateActivity.this, "检查发布成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
