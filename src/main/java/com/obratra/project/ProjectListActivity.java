/*
 * Shows the current user's projects in a swipe list. Tapping a row opens ProjectInfoActivity for
 * that row's projectId. The list is loaded from /user/project/list/v1 on every onResume and on
 * pull-to-refresh. When the result is empty, the user is asked whether to create a project, and
 * declining closes this screen.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

/**
 *
 * 项目列表
 *
 */
public class ProjectListActivity extends BaseActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ProjectListActivity.class));
    }

    private JSwipeListView list;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_list);

        userId = UserService.getUid(this);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View view, JSONObject jo, int position) {
                ProjectInfoActivity.startActivity(ProjectListActivity.this, jo.getLongValue("projectId"));
            }

            @Override
            public void onPullRefresh() {
                getData(true);
            }
        });
    }

    public void create(View view) {
        ProjectCreateActivity.startActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getData(false);
    }

    /**
     * When immediatelyClear is false, the old rows stay visible during the request and are cleared
     * only inside onSuccess. Each item is added with notification off, and one
     * notifyDataSetChanged follows the loop.
     */
    private void getData(final boolean immediatelyClear) {
        list.showLoading();
        if (immediatelyClear) {
            list.getAdapter().clear(true);
        }

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        requestConfig.setLoadingView(list);
        Http.request(this, "/user/project/list/v1", null, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject json, String msg) {
                if (!immediatelyClear) {
                    list.getAdapter().clear(false);
                }

                JSONArray array = json.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    list.getAdapter().addItem(list.parse(jo, R.layout.project_list_item), false);
                }
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                // Because onResume reloads, coming back from the create screen fetches the list
                // again. The prompt appears after any load that returns an empty list.
                if (array.isEmpty()) {
                    DialogUtil.confirm(ProjectListActivity.this
                            , "您还没有项目是否立即创建项目?"
                            , new DialogUtil.OnConfirmListener() {
                                @Override
                                public void onConfirm(boolean sure) {
                                    if (sure) {
                                        ProjectCreateActivity.startActivity(ProjectListActivity.this);
                                    } else {
                                        finish();
                                    }
                                }
                            });
                }
            }
        });
    }
}
