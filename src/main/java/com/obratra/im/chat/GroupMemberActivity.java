/*
 * Lets the user pick group members and remove them in one request. The member list is loaded from
 * the server without the current user; tapping a row toggles its selected flag, and ok() collects
 * the selected userIds and posts them. The caller's Listener is held in a static field set by
 * startActivity. It is called after a successful delete and cleared when the activity finishes for
 * good.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.view.JListView;

/**
 * 群成员列表
 */
public class GroupMemberActivity extends BaseActivity {

    private long groupId;
    private JSwipeListView list;
    /**
     * Static so the callback set in startActivity reaches the new activity instance; a later
     * startActivity call replaces it.
     */
    private static Listener listener;

    /**
     * 事务监听
     */
    public interface Listener{
        public void onDelete();
    }

    public static void startActivity(Context activity, long groupId, Listener l){
        listener = l;
        Intent intent = new Intent(activity, GroupMemberActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member);

        groupId = getIntent().getLongExtra("groupId", 0);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>(){
            @Override
            public void onPullRefresh() {
                getData();
            }
            @Override
            public void onItemClick(View itemView, JSONObject item, int position) {
                // Selection is kept in the row's own JSON, so tapping a row twice restores it.
                item.put("selected", !item.getBooleanValue("selected"));
                list.getAdapter().notifyDataSetChanged();

                // 更新选中数字
                getView(R.id.ok, TextView.class).setText("删除(" + getSelectUser().size() + ")");
            }
        });

        // 加载成员
        getData();
    }

    /**
     * 获取选中的用户
     */
    private JSONArray getSelectUser(){

        // Walks every adapter row and collects the userId of each selected one.
        JSONArray userIds = new JSONArray();
        for(JListView.ListItem item : list.getAdapter().getData()){
            if(item.viewData.getBooleanValue("selected")){
                userIds.add(item.viewData.getLongValue("userId"));
            }
        }
        return userIds;
    }

    /**
     * 确认
     */
    public void ok(View view){

        JSONArray userIds = getSelectUser();
        // With nothing selected no request is sent and the screen stays open.
        if(userIds.isEmpty()){
            return;
        }

        JSONObject request = new JSONObject();
        request.put("groupId", groupId);
        request.put("userIdArray", userIds);
        RequestConfig config = new RequestConfig();
        config.mask = true;

        // 发送删除请求
        Http.request(this, "/group/user/delete/v1", request, config, new Response(){
            @Override
            public void onSuccess(JSONObject data, String msg) {

                // The listener is notified before finishing, so the caller can reload its member
                // grid.
                if(listener != null) listener.onDelete();
                finish();
            }
        });
    }

    /**
     * 获取群成员
     */
    private void getData(){

        list.showLoading();
        // Rows are cleared before reloading, so a pull-to-refresh also drops any previous
        // selection.
        list.getAdapter().clear(true);

        JSONObject request = new JSONObject();
        request.put("groupId", groupId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, "/group/user/list/v1", request, config, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONArray userList = data.getJSONArray("list");

                for(int i = 0; i < userList.size(); ++i){
                    JSONObject user = userList.getJSONObject(i);
                    // 不能删除自己
                    if(user.getLongValue("userId") != UserService.getUid(GroupMemberActivity.this)){
                        list.getAdapter().addItem(list.parse(user, R.layout.group_member_item), false);
                    }
                }

                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static listener is released only when the activity is really finishing, not on a
        // destroy that will be followed by recreation.
        if (isFinishing()) {
            listener = null;
        }
    }
}
