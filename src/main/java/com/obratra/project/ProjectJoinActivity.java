/*
 * Lets a user who is not yet a member join a project by choosing one of the project's companies
 * and a position. startActivity first asks /project/user/exist/v1 whether the current user already
 * belongs, and sends members to ProjectInfoActivity instead. onCreate loads the project info,
 * turns some fields into display text, binds the project into a ViewModel and fills the company
 * selector. Changing the company updates companyId and the position choices. submit collects the
 * form, adds projectId and companyId, and posts it to /project/user/add/v1.
 */
package com.obratra.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.util.StaticDataUtil;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JFormView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProjectJoinActivity extends BaseActivity {
    protected static final String tag = ProjectJoinActivity.class.getName();

    private long projectId;
    /**
     * The full info response. openLocation and contactAdmin read it, so it is null until the load
     * finishes.
     */
    private JSONObject data;
    /**
     * Starts as the first company after the load and follows every change of the company selector.
     * submit sends it.
     */
    private long companyId;

    /**
     * The membership check runs before any screen opens, under a mask. Only a false "exist" opens
     * the join form.
     */
    public static void startActivity(final Activity activity, final long projectId) {
        JSONObject params = new JSONObject();
        params.put("projectId", projectId);
        params.put("userId", UserService.getUid(activity));

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.mask = true;
        Http.request(activity, "/project/user/exist/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject json, String m) {
                if (json.getBooleanValue("exist")) {
                    ProjectInfoActivity.startActivity(activity, projectId);
                } else {
                    Intent intent = new Intent(activity, ProjectJoinActivity.class);
                    intent.putExtra("projectId", projectId);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_join);

        projectId = getIntent().getLongExtra("projectId", 0);

        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        loadingLayout.showLoading();

        JSONObject params = new JSONObject();
        params.put("projectId", projectId);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        Http.request(this, "/project/info/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject json, String msg) {
                data = json;
                final JSONObject jo = json.getJSONObject("project");
                if (jo != null) {
                    // These fields are replaced with display strings that have units. For example,
                    // an area of 1200 becomes "1200㎡" and a cost of 50 becomes "50万".
                    jo.put("area", jo.getLongValue("area") + "㎡");
                    jo.put("cost", jo.getLongValue("cost") + "万");
                    jo.put("length", jo.getLongValue("length") + "m");
                    // The three region parts are joined with no separator.
                    jo.put("address", jo.getString("province") + jo.getString("city") + jo.getString("county"));
                    // The form's nickname starts as the current user's app nickname.
                    jo.put("nickName", UserService.getNickname(ProjectJoinActivity.this));

                    // The ViewModel is not kept. Building it binds the project into the views
                    // once.
                    new ViewModel(loadingLayout, jo);

                    List<String> items = new LinkedList<>();
                    final JSONArray companyArray = jo.getJSONArray("companyArray");

                    for (int i = 0; i < companyArray.size(); i++) {
                        JSONObject item = companyArray.getJSONObject(i);
                        items.add(item.getString("name"));
                    }
                    JSelectView company = getView(R.id.company, JSelectView.class);
                    // Names are added in array order, so the selector index in the listener points
                    // to the same entry in companyArray.
                    company.setItems(items.toArray(new String[items.size()]));
                    company.setOnChangeListener(new JSelectView.OnChangeListener() {
                        @Override
                        public void onChanged(int index, String item) {
                            setPositionList(companyArray.getJSONObject(index).getString("type"));
                            companyId = companyArray.getJSONObject(index).getLongValue("companyId");
                        }
                    });

                    // Sets the position list and companyId for the first company. This way, a
                    // submit made without touching the selector still sends a company and shows
                    // matching positions.
                    setPositionList(companyArray.getJSONObject(0).getString("type"));
                    companyId = companyArray.getJSONObject(0).getLongValue("companyId");

                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(ProjectJoinActivity.this, "项目已被创建人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Replaces the position selector's items with the roles for the given company type.
     */
    private void setPositionList(String type) {
        // 获取项目角色
        String[] roles = StaticDataUtil.getProjectPosition(this, type);
        JSelectView position = getView(R.id.position, JSelectView.class);
        position.setItems(roles);
    }

    /**
     * The map opens only when the location text is not empty. Missing coordinates are read as 0.
     */
    public void openLocation(final View v) {
        final JSONObject jo = data.getJSONObject("project");
        if (jo != null) {
            String location = jo.getString("location");
            double latitude = jo.getDoubleValue("latitude");
            double longitude = jo.getDoubleValue("longitude");

            if (!StringUtil.isEmpty(location)) {
                MapViewActivity.Location l = new MapViewActivity.Location(location, latitude, longitude);
                List<MapViewActivity.Location> locations = new ArrayList<>(1);
                locations.add(l);

                MapViewActivity.startActivity(v.getContext(), locations);
            }
        }
    }

    /**
     * Opens the admin's member profile in this project. Nothing happens when the response had no
     * adminUser.
     */
    public void contactAdmin(View v) {
        JSONObject adminUser = data.getJSONObject("adminUser");
        if (adminUser != null) {
            ProjectUserInfoActivity.startActivity(this, projectId, adminUser.getLongValue("userId"));
        }
    }

    public void submit(View v) {
        JFormView form = getView(R.id.form, JFormView.class);
        JSONObject json = form.getFormData();
        // When getFormData returns null, nothing is sent.
        if (json != null) {
            json.put("projectId", projectId);
            json.put("companyId", companyId);

            // Logs the request body as pretty-printed JSON.
            Log.d(tag, JSON.toJSONString(json, true));
            RequestConfig requestConfig = new RequestConfig();
            requestConfig.mask = true;
            Http.request(this, "/project/user/add/v1", json, requestConfig, new Response() {
                @Override
                public void onSuccess(JSONObject json, String msg) {
                    Toast.makeText(ProjectJoinActivity.this, "成功加入项目", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }
}
