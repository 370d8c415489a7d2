/*
 * Collects a project showcase's title and rich content, checks both, asks the user for a
 * visibility plan, and posts everything to the server. submit waits for the keyboard to hide, then
 * builds one JSON object from projectId and the RichInputView. It stops with a toast when the
 * title or the content list is empty; otherwise it opens JPrivacyListActivity, whose callback adds
 * visibleType and the optional people to that same object and sends it. On success it posts
 * EventSystem.ListRefresh on the default EventBus, so a listening list reloads, and then closes
 * this screen.
 */
package com.obratra.project.exhibit;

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
import com.obratra.app.comp.JPrivacyListActivity;
import com.obratra.app.comp.RichInputView;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.common.util.StringUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ExhibitCreateActivity extends BaseActivity {
    private static final String tag = "ExhibitCreateActivity";

    /**
     * Read from the "projectId" intent extra in onCreate, 0 when the extra is absent; it is sent
     * in the form and passed to the privacy picker.
     */
    private long projectId;


    /**
     * Puts the id under the same "projectId" key that onCreate reads back.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ExhibitCreateActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_exhibit_create);

        this.projectId = getIntent().getLongExtra("projectId", 0);
    }

    /**
     * Takes a View so it can be bound as a click handler; the view itself is never read.
     */
    public void submit(View view) {
        // 隐藏键盘
        KeyboardUtil.hide(this, new KeyboardUtil.OnHideListener() {
            @Override
            public void onHided() {
                // 过滤表单
                final RichInputView contentView = getView(R.id.content, RichInputView.class);

                // Final so that the nested privacy callback can keep adding fields to this same
                // object after validation.
                final JSONObject formdata = new JSONObject();
                formdata.put("projectId", projectId);
                formdata.put("title", contentView.getTitle());
                formdata.put("contentArray", contentView.getContent());

                // Title is checked before content, so only the first failing check shows a toast
                // and nothing is sent.
                if (StringUtil.isEmpty(formdata.getString("title"))) { // 检查标题
                    Toast.makeText(ExhibitCreateActivity.this, "请填写项目展示标题", Toast.LENGTH_SHORT).show();
                } else if (formdata.getJSONArray("contentArray").isEmpty()) { // 检查内容
                    Toast.makeText(ExhibitCreateActivity.this, "请添加项目展示内容", Toast.LENGTH_SHORT).show();
                } else { // 检查完毕

                    // 选择隐私计划
                    JPrivacyListActivity.startActivity(ExhibitCreateActivity.this, projectId, 0, new JPrivacyListActivity.Listener() {
                        @Override
                        public void onSelected(String visibleType, List<SelectPeopleActivity.PeopleItem> userInfoArray) {
                            // visibleType is always stored; userInfoArray is added only for a
                            // non-null, non-empty selection, so otherwise the key is absent from
                            // the request.
                            formdata.put("visibleType", visibleType);
                            if (userInfoArray != null && !userInfoArray.isEmpty()) {
                                // Copies each person's selectInfo string in list order; three
                                // selected people give a three-element array.
                                String[] userInfoItems = new String[userInfoArray.size()];
                                int index = 0;
                                for (SelectPeopleActivity.PeopleItem peopleItem : userInfoArray) {
                                    userInfoItems[index ++] = peopleItem.selectInfo;
                                }
                                formdata.put("userInfoArray", userInfoItems);
                            }

                            // 提交表单
                            Log.d(tag, JSON.toJSONString(formdata, true));

                            RequestConfig requestConfig = new RequestConfig();
                            requestConfig.mask = true;
                            // Only onSuccess is overridden, so on failure the screen stays open
                            // with the form intact.
                            Http.request(ExhibitCreateActivity.this, "/project/show/add/v1", formdata, requestConfig, new Response() {
                                @Override
                                public void onSuccess(JSONObject object, String msg) {
                                    // 通知项目展示列表页面更新项目展示列表
                                    EventBus.getDefault().post(new EventSystem.ListRefresh());
                                    Toast.makeText(ExhibitCreateActivity.this, "项目展示发布成功", Toast.LENGTH_SHORT).show();
                                    // Finishes only after the refresh event and toast, so the list
                                    // can reload while this screen closes.
                                    finish();
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
