/*
 * Shows one member's profile within a company and runs the admin actions on that member.
 * getUserInfo fetches the profile and binds it into the LoadingLayout through ViewModel, and
 * closes the screen if the member no longer exists. changeDept, delete, setAdmin and cancelAdmin
 * are public methods taking a View; each sends companyId and userId to a server path. After
 * success, a department change reloads the profile in place, while delete, grant and revoke close
 * the screen. The previous member list then reloads on resume.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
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

public class CompanyUserInfoActivity extends BaseActivity {

    private long companyId;

    private long userId;

    public static void startActivity(Context context, long companyId, long userId) {
        Intent intent = new Intent(context, CompanyUserInfoActivity.class);
        intent.putExtra("companyId", companyId);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_userinfo);

        // Both ids default to 0 when the extra is missing, and are sent as is.
        userId = getIntent().getLongExtra("userId", 0);
        companyId = getIntent().getLongExtra("companyId", 0);

        getUserInfo();
    }

    /**
     * Called from onCreate and again after a department change; each call shows the loading state
     * again until the response arrives.
     */
    private void getUserInfo() {

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        JSONObject obj = new JSONObject();
        obj.put("companyId", companyId);
        obj.put("userId", userId);

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(CompanyUserInfoActivity.this, "/company/user/info/v1", obj, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String account) {

                JSONObject info = data.getJSONObject("user");
                if (info != null) {
                    // The instance is not kept; it is constructed only for its effect of filling
                    // loadingLayout with info.
                    new ViewModel(loadingLayout, info);
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(CompanyUserInfoActivity.this, "成员不存在", Toast.LENGTH_SHORT).show();
                    // A missing "user" object means the member is gone, so the screen closes
                    // instead of showing empty fields.
                    finish();
                }
            }
        });
    }

    public void userinfo(View view) {
        // Opens the person's general user card, which is separate from this company-specific
        // profile.
        UserCardActivity.startActivity(this, userId);
    }

    /**
     * Works in two requests: first fetch the company's department names for a picker, then send
     * the chosen name as the member's new department.
     */
    public void changeDept(View view) {

        JSONObject obj = new JSONObject();
        obj.put("companyId", companyId);

        RequestConfig config = new RequestConfig();
        config.mask = true;
        config.cache = true;

        Http.request(CompanyUserInfoActivity.this, "/company/department/list/v1", obj, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String account) {

                JSONArray array = data.getJSONArray("departmentArray");
                // The picker holds exactly as many entries as the array, so an empty department
                // list gives an empty picker.
                String[] items = new String[array.size()];
                for (int i = 0; i < items.length; i++) {
                    items[i] = array.getString(i);
                }

                DialogUtil.list(CompanyUserInfoActivity.this, "修改成员部门", items, new DialogUtil.OnListSelectListener() {
                    @Override
                    public void onSelect(int which, String value) {
                        JSONObject obj = new JSONObject();
                        obj.put("companyId", companyId);
                        // The department is sent by its name string taken from the picker, not by
                        // an index or id.
                        obj.put("department", value);
                        obj.put("userId", userId);

                        RequestConfig config = new RequestConfig();
                        config.mask = true;

                        Http.request(CompanyUserInfoActivity.this, "/company/user/update/v1", obj, config, new Response() {
                            @Override
                            public void onSuccess(JSONObject data, String account) {
                                Toast.makeText(CompanyUserInfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                // The screen stays open and reloads so it shows the new
                                // department.
                                getUserInfo();
                            }
                        });
                    }
                });
            }
        });
    }

    public void delete(View view) {
        // Nothing is sent unless the user confirms; a "no" answer simply returns.
        DialogUtil.confirm(CompanyUserInfoActivity.this, "确定要删除该成员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {

                if (yes) {
                    JSONObject obj = new JSONObject();
                    obj.put("companyId", companyId);
                    obj.put("userId", userId);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CompanyUserInfoActivity.this, "/company/user/delete/v1", obj, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String account) {
                            Toast.makeText(CompanyUserInfoActivity.this, "成员删除成功", Toast.LENGTH_SHORT).show();
                            // Closing returns to the member list, whose onResume reload drops the
                            // deleted member.
                            finish();
                        }
                    });
                }
            }
        });
    }

    public void setAdmin(View view) {
        // Asks for confirmation, then grants company admin to this userId; on success the screen
        // closes.
        DialogUtil.confirm(this, "确定要授权该成员为公司管理员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    JSONObject obj = new JSONObject();
                    obj.put("companyId", companyId);
                    obj.put("userId", userId);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CompanyUserInfoActivity.this, "/company/privilege/grantAdmin/v1", obj, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String account) {
                            Toast.makeText(CompanyUserInfoActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    public void cancelAdmin(View view) {
        // Asks for confirmation, then revokes admin for this userId in this company; on success
        // the screen closes.
        DialogUtil.confirm(this, "确定要退出管理员吗?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    JSONObject obj = new JSONObject();
                    obj.put("companyId", companyId);
                    obj.put("userId", userId);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;

                    Http.request(CompanyUserInfoActivity.this, "/project/privilege/revokeAdmin/v1", obj, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject data, String account) {
                            Toast.makeText(CompanyUserInfoActivity.this, "成功退出管理员", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });
    }
}
