/*
 * Shows one member of a project and offers to remove the member, make them admin, or revoke admin.
 * Each action asks for confirmation, posts the screen's projectId and userId, and closes the
 * screen on success. The member's data is loaded once in onCreate from /project/user/info/v1 with
 * caching, taken from the "object" field, and bound into a ViewModel.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.juicer.core.ViewModel;

public class ProjectUserInfoActivity extends BaseActivity {

    private long projectId;
    /**
     * The member shown on this screen, who may not be the current user. Every action here sends
     * this id.
     */
    private long userId;

    public static void startActivity(Context context, long projectId, long userId) {
        Intent intent = new Intent(context, ProjectUserInfoActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_userinfo);

        // Both ids default to 0 when their intent extras are missing.
        userId = getIntent().getLongExtra("userId", 0);
        projectId = getIntent().getLongExtra("projectId", 0);

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        params.put("userId", userId);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        Http.request(this, "/project/user/info/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject json, String msg) {
                JSONObject jo = json.getJSONObject("object");
                // A missing object means the member was not found, so the screen shows a toast and
                // closes.
                if (jo != null) {
                    // Binds the member data into the views under the loading layout. The ViewModel
                    // is not kept.
                    new ViewModel(loadingLayout, jo);
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(ProjectUserInfoActivity.this, "成员不存在", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Opens the general user card for this member.
     */
    public void userinfo(View v) {
        UserCardActivity.startActivity(this, userId);
    }

    /**
     * Only a confirmed choice sends the delete request. The request runs under a mask, and the
     * screen closes once the member is removed.
     */
    public void delete(View v) {
        DialogUtil.confirm(this, "确定要删除该成员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean sure) {
                if (sure) {
                    JSONObject params = new JSONObject();
                    params.put("projectId", projectId);
                    params.put("userId", userId);

                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(ProjectUserInfoActivity.this, "/project/user/delete/v1", params, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String m) {
                            Toast.makeText(ProjectUserInfoActivity.this, "成员删除成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Grants admin to the member shown here after confirmation, then closes the screen.
     */
    public void setAdmin(View v) {
        DialogUtil.confirm(this, "确定要授权该成员为项目管理员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean sure) {
                if (sure) {
                    JSONObject params = new JSONObject();
                    params.put("projectId", projectId);
                    params.put("userId", userId);

                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(ProjectUserInfoActivity.this, "/project/privilege/grantAdmin/v1", params, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String m) {
                            Toast.makeText(ProjectUserInfoActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * The revoke request is sent for this screen's userId, which may be any member. It is not
     * limited to the current user.
     */
    public void cancelAdmin(View v) {
        DialogUtil.confirm(this, "确定要退出管理员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean sure) {
                if (sure) {
                    JSONObject params = new JSONObject();
                    params.put("projectId", projectId);
                    params.put("userId", userId);

                    RequestConfig requestConfig = new RequestConfig();
                    requestConfig.mask = true;
                    Http.request(ProjectUserInfoActivity.this, "/project/privilege/revokeAdmin/v1", params, requestConfig, new Response() {
                        @Override
                        public void onSuccess(JSONObject json, String m) {
                            Toast.makeText(ProjectUserInfoActivity.this, "成功退出管理员", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
