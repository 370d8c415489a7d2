/*
 * Lists the groups the user belongs to in a pull-to-refresh list and opens the chosen group's
 * chat. The list reloads on every onResume and on every pull: each load clears the adapter,
 * fetches /user/group/list/v1 and rebuilds the rows. Tapping a row starts the group chat and
 * closes this screen.
 */
package com.obratra.im.chat;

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

/**
 * 群组列表
 */
public class GroupListActivity extends BaseActivity {

    private long userId;
    private JSwipeListView list;

    public static void startActivity(Context activity){
        activity.startActivity(new Intent(activity, GroupListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_list);

        userId = UserService.getUid(this);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>(){
            @Override
            public void onPullRefresh() {
                getData();
            }

            @Override
            public void onItemClick(View itemView, JSONObject data, int position) {

                long groupId = data.getLongValue("groupId");
                String name = data.getString("name");

                // Opens the chat using the row's groupId and name; this screen then finishes, so
                // going back skips it.
                ChatActivity.startGroupActivity(GroupListActivity.this, groupId, name, false, 0, 0);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 加载列表数据
        getData();
    }

    /**
     * 加载列表数据
     */
    private void getData(){

        list.showLoading();
        // Old rows are dropped before the request, so a refresh never shows stale and new groups
        // together.
        list.getAdapter().clear(true);

        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;
        requestConfig.setLoadingView(list);
        Http.request(this, "/user/group/list/v1", null, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONArray arr = data.getJSONArray("list");

                for(int i = 0; i < arr.size(); ++i){
                    JSONObject item = arr.getJSONObject(i);
                    String type = item.getString("type");

                    // Rows of type project or company get a flag that their row data carries; any
                    // other type gets neither flag.
                    switch (type){
                        case "project":
                            item.put("isProjectGroup", true);
                            break;
                        case "company":
                            item.put("isCompanyGroup", true);
                            break;
                    }

                    // Rows are added without notifying, and the single notifyDataSetChanged after
                    // the loop redraws the list once.
                    list.getAdapter().addItem(list.parse(item, R.layout.group_list_item), false);
                }

                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
            }
        });
    }

}
