/*
 * Shows the friend invitations the user has received, loaded from user_friend_invite_list_v1 into
 * a pull-to-refresh JSwipeListView. Each row carries the JSONObject sent by the server. A tap
 * opens the sender's card by userId, the row's button sends that userId to accept, and a long
 * press asks for confirmation and then deletes by inviteId. accept and delete change the rows in
 * memory and redraw instead of reloading, so the list keeps its place.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.Api;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.core.ObratraMessageReceiver;
import com.obratra.app.jview.JSwipeListView;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

/**
 * Friend requests sent to the user: tap opens the sender's card, 接受 adds the friend, long press
 * deletes the request.
 */
public class NewFriendListActivity extends BaseActivity {

    private JSwipeListView list;

    /**
     * newTask is set when started from outside an activity, e.g. a notification.
     */
    public static void startActivity(Context context, boolean newTask) {
        // The flag is set only for callers outside an activity; Android refuses startActivity from
        // a non-activity context without FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(context, NewFriendListActivity.class);
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_friend_list);

        // The requests are on screen now, so their notification goes.
        ObratraMessageReceiver.cancelFriendInvite(this);

        list = getView(R.id.list, JSwipeListView.class);
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onItemClick(View v, JSONObject item, int position) {
                UserCardActivity.startActivity(NewFriendListActivity.this, item.getLongValue("userId"));
            }

            @Override
            public void onItemPartClick(View v, JSONObject item, int position) {
                accept(item);
            }

            @Override
            public void onItemLongClick(View v, JSONObject item, int position) {
                delete(item, position);
            }

            @Override
            public void onPullRefresh() {
                getData();
            }
        });
        // This is the first load; every later load comes from pull-to-refresh.
        getData();
    }

    private void getData() {
        list.showLoading();
        RequestConfig config = new RequestConfig();
        config.setLoadingView(list);
        Http.request(this, Api.user_friend_invite_list_v1, null, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                // clear(false) and addItem(..., false) change the data without redrawing. The
                // single notifyDataSetChanged afterwards redraws once, so 20 invitations cost one
                // refresh instead of 20.
                list.getAdapter().clear(false);
                JSONArray array = result.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    list.getAdapter().addItem(list.parse(array.getJSONObject(i), R.layout.new_friend_list_item), false);
                }
                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();
            }
        });
    }

    private void accept(final JSONObject item) {
        JSONObject params = new JSONObject();
        // The friend is added by the sender's userId, not by the inviteId, and the invitation row
        // stays in the list afterwards.
        params.put("friendId", item.getLongValue("userId"));
        RequestConfig config = new RequestConfig();
        config.mask = true;
        Http.request(this, Api.user_friend_add_v1, params, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                // The row now shows 已添加 in place of the button.
                item.put("added", true);
                // Redraws in place so the flag just set on item shows at once, without a reload.
                list.getAdapter().notifyDataSetChanged();
                Toast.makeText(NewFriendListActivity.this, "已添加为好友", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void delete(final JSONObject item, final int position) {
        DialogUtil.confirm(this, "确定删除该好友请求?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if (ok) {
                    JSONObject params = new JSONObject();
                    // Deletion goes by inviteId, which removes the invitation and not the user.
                    params.put("inviteId", item.getLongValue("inviteId"));
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(NewFriendListActivity.this, Api.user_friend_invite_delete_v1, params, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject result, String msg) {
                            // This uses the position captured at the long press. It therefore
                            // relies on the list not being refreshed between the press and this
                            // answer; otherwise a different row would be removed.
                            list.getAdapter().getData().remove(position);
                            list.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
