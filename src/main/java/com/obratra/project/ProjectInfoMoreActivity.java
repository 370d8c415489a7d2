/*
 * Shows the current user's extra details for one project and lets them view members, leave the
 * project, change their project nickname or role, or forward the project as a card. getProjectInfo
 * runs on every onResume and fetches /project/info/v1 with caching. The response fills userData
 * and projectData and is bound into a ViewModel under the loading layout. Nickname and role edits
 * post to /project/user/update/v1 and then call getProjectInfo again so the bound views show the
 * new values. Forwarding posts the card to the chosen recipients and saves a local BroadcastMsg
 * built from the returned message.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.ListActivity;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.util.StaticDataUtil;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ForwardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.core.ViewModel;

public class ProjectInfoMoreActivity extends BaseActivity {

    /**
     * Read from the "projectId" intent extra; it is 0 when the extra is missing, and every request
     * on this screen sends it.
     */
    private long projectId;
    /**
     * The "user" object from the last project info response. updateNickname and updateRole read
     * the nickname and company type from it, so it must be loaded before either is used. It is
     * null when the response carried no user object.
     */
    private JSONObject userData;
    private JSONObject projectData;
    /**
     * Stays null until the first successful load. Its null state decides whether the spinner is
     * shown and whether a cached response is accepted.
     */
    private ViewModel vm;

    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ProjectInfoMoreActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_info_more);
        // Only the id is read here. Loading happens in onResume, so the data is fetched again each
        // time this screen returns to the front.
        projectId = getIntent().getLongExtra("projectId", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getProjectInfo();
    }

    private void getProjectInfo() {
        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        // The spinner appears only on the first load. Later refreshes keep the current content
        // visible while the request runs.
        if (vm == null) loadingLayout.showLoading();

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);

        RequestConfig requestConfig = new RequestConfig();
        // With cache on, a stored copy of the response can be offered through onCached before the
        // network reply.
        requestConfig.cache = true;
        Http.request(this, "/project/info/v1", params, requestConfig, new Response() {
            @Override
            public boolean onCached(JSONObject json) {
                // Returns true only while nothing has been bound yet. Once vm exists, a refresh
                // does not take the cached copy.
                return vm == null;
            }

            @Override
            public void onSuccess(JSONObject json, String msg) {
                JSONObject jo = json.getJSONObject("project");
                // A missing project object means the project is gone, so the screen shows a toast
                // and closes.
                if (jo != null) {
                    userData = json.getJSONObject("user");
                    projectData = jo;
                    // The flag is added to the bound data and is true exactly when the response
                    // has a user object.
                    json.put("isMember", json.getJSONObject("user") != null);
                    // A new ViewModel is built on every success, replacing the previous one, and
                    // binds the whole response into the views under loadingLayout.
                    vm = new ViewModel(loadingLayout, json);
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(ProjectInfoMoreActivity.this, "项目已经被创建人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    public void projectMembers(View view) {
        ProjectContactActivity.startActivity(this, projectId, false);
    }

    /**
     * Nothing is sent unless the user confirms. On success the screen closes, because the user is
     * no longer in the project.
     */
    public void exitProject(View view) {
        DialogUtil.confirm(this, "确定要退出项目吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean sure) {
                if (sure) {
                    JSONObject params = new JSONObject();
                    params.put("projectId", projectId);

                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(ProjectInfoMoreActivity.this, "/user/project/delete/v1", params, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String m) {
                            Toast.makeText(ProjectInfoMoreActivity.this, "成功退出项目", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens an input screen prefilled with the current nickname from userData. The submitted text
     * is posted as nickName for this project.
     */
    public void updateNickname(View view) {
        PropertySetActivity.startActivity(this, "修改项目昵称"
                , "请输入昵称", userData.getString("nickName")
                , new PropertySetActivity.Listener() {
                    @Override
                    public void onSubmited(final String value) {
                        RequestConfig requestConfig = new RequestConfig();
                        requestConfig.mask = true;

                        JSONObject params = new JSONObject();
                        params.put("projectId", projectId);
                        params.put("nickName", value);
                        Http.request(ProjectInfoMoreActivity.this, "/project/user/update/v1", params, requestConfig, new Response() {
                            @Override
                            public void onSuccess(JSONObject json, String m) {
                                Toast.makeText(ProjectInfoMoreActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                // Reloads so that a new ViewModel shows the new nickname. vm is
                                // already set, so no spinner appears and the cached copy is
                                // declined.
                                getProjectInfo();
                            }
                        });
                    }
                });
    }

    public void updateRole(View view) {
        // The role choices come from StaticDataUtil and depend on the company type inside
        // userData, so userData must contain a company object.
        ListActivity.startActivity(this, StaticDataUtil.getProjectPosition(this, userData.getJSONObject("company").getString("type"))
                , false, new ListActivity.Listener() {
            @Override
            public void onSelected(int index, final String value) {
                RequestConfig requestConfig = new RequestConfig();
                requestConfig.mask = true;

                JSONObject params = new JSONObject();
                params.put("projectId", projectId);
                // The chosen role string is sent, not its index.
                params.put("role", value);
                Http.request(ProjectInfoMoreActivity.this, "/project/user/update/v1", params, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String m) {
                        Toast.makeText(ProjectInfoMoreActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        getProjectInfo();
                    }
                });
            }
        });
    }

    public void forwardProject(View v) {
        ForwardActivity.startActivity(this, null, new ForwardActivity.Listener() {
            @Override
            public void onSelected(final JSONArray toArray) {
                JSONObject params = new JSONObject();
                // The project id is sent under the "cardId" key.
                params.put("cardId", projectId);
                params.put("toArray", toArray);

                RequestConfig requestConfig = new RequestConfig();
                requestConfig.mask = true;

                Http.request(ProjectInfoMoreActivity.this, "/message/sendProjectCard/v1", params, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject json, String msg) {
                        JSONArray msgArray = json.getJSONArray("msgArray");
                        // Only the first returned message is used to build the local record, even
                        // when toArray lists several recipients. All recipients are stored
                        // together as one JSON string.
                        JSONObject m = msgArray.getJSONObject(0);
                        JSONObject projectCard = m.getJSONObject("projectCard");

                        BroadcastMsg message = new BroadcastMsg();
                        message.userId = UserService.getUid(ProjectInfoMoreActivity.this);
                        message.toArrayJson = toArray.toJSONString();
                        // project card message type
                        message.msgType = 9;
                        message.time = m.getLongValue("createTime");
                        message.projectId = projectCard.getLongValue("projectId");
                        message.projectLogo = projectCard.getString("smallLogoUrl");
                        message.projectName = projectCard.getString("name");
                        message.projectType = projectCard.getString("type");
                        // Stores the built record through its own save() before the success toast.
                        message.save();

                        Toast.makeText(ProjectInfoMoreActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
