/*
 * Lets the user pick forward targets from recent conversations, contacts or groups, and passes
 * them to a listener as a JSON array of entries with toId, group and name. The listener and
 * message are handed over through static fields: startActivity sets them, and onDestroy clears
 * them once the activity is finishing. The conversation list is fetched in onCreate and filtered.
 * Each row carries a selected flag that item clicks toggle and submit reads.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectGroupActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

public class ForwardActivity extends BaseActivity {
    private final static String tag = "com.obratra.im.chat.ForwardActivity";
    private long userId;
    private JListView list;
    public interface Listener {
        void onSelected(JSONArray sendArray);
    }
    /**
     * The listener is static because an Intent cannot carry a callback. Each startActivity call
     * replaces the previous listener.
     */
    private static Listener listener;

    private static ChatMsg chatMsg;

    /**
     * The three selection paths all call the listener stored here, so the activity should be
     * opened through this method.
     */
    public static void startActivity(Context context, ChatMsg chatMsg, Listener listener) {
        ForwardActivity.chatMsg = chatMsg;
        ForwardActivity.listener = listener;

        Intent it = new Intent(context, ForwardActivity.class);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward);

        userId = UserService.getUid(this);

        list = getView(R.id.list, JListView.class);
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View v, JSONObject item, int index) {
                // Toggles the selected flag in the row's own data object. The flag starts false
                // when rows are built, and submit checks it.
                item.put("selected", !item.getBooleanValue("selected"));
                list.getAdapter().notifyDataSetChanged();
            }
        });

        RequestConfig config = new RequestConfig();
        config.mask = true;
        config.cache = true;
        Http.request(this, "/user/message/list/v1", null, config, new Response() {
            @Override
            public void onSuccess(JSONObject json, String msg) {
                JSONArray arr = json.getJSONArray("list");
                List<JListView.ListItem> items = new LinkedList<>();
                for (int i = 0; i < arr.size(); ++i) {
                    JSONObject item = arr.getJSONObject(i);
                    // Each row starts excluded. User conversations are kept unless the target is
                    // the current user, group conversations are always kept, and any other type is
                    // dropped. For example, a user row whose targetId equals the user's own uid
                    // stays hidden.
                    boolean filter = true;

                    if ("user".equals(item.getString("type"))) {
                        if (UserService.getUid(ForwardActivity.this) != item.getLongValue("targetId")) {
                            filter = false;
                        }
                    }

                    if ("group".equals(item.getString("type"))) {
                        filter = false;
                    }

                    if (!filter) {
                        item.put("selected", false);
                        items.add(list.parse(item, R.layout.forward_item));
                    }
                }
                // Replaces whatever rows the list held with the filtered ones.
                list.getAdapter().clear(false);
                list.getAdapter().addItems(items, true);
            }
        });
    }

    public void fromContact(View v) {
        SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> peopleArray) {
                JSONArray sendArray = new JSONArray();
                for (SelectPeopleActivity.PeopleItem item : peopleArray) {
                    JSONObject to = new JSONObject();
                    to.put("toId", item.userId);
                    to.put("group", false);
                    to.put("name", item.name);
                    sendArray.add(to);
                }

                // finish does not clear the listener; onDestroy does that later, so the callback
                // placed after finish still reaches the caller.
                ForwardActivity.this.finish();
                listener.onSelected(sendArray);
            }
        });
    }

    public void fromGroup(View v) {
        SelectGroupActivity.startActivity(this, false, new SelectGroupActivity.Listener() {
            @Override
            public void onSelected(List<SelectGroupActivity.Group> groupArray) {
                JSONArray sendArray = new JSONArray();
                for (SelectGroupActivity.Group item : groupArray) {
                    JSONObject to = new JSONObject();
                    to.put("toId", item.groupId);
                    to.put("group", true);
                    to.put("name", item.name);
                    sendArray.add(to);
                }

                ForwardActivity.this.finish();
                listener.onSelected(sendArray);
            }
        });
    }

    public void submit(View v) {
        JSONArray sendArray = new JSONArray();
        List<JListView.ListItem> listItems = list.getAdapter().getData();
        for (JListView.ListItem item : listItems) {
            // Only flagged rows become targets, and group is derived from the row's type, so each
            // entry has the same shape as those built by fromContact and fromGroup. With nothing
            // selected, the listener receives an empty array.
            if (item.viewData.getBooleanValue("selected")) {
                JSONObject to = new JSONObject();
                to.put("toId", item.viewData.getLongValue("targetId"));
                to.put("name", item.viewData.getString("targetName"));
                to.put("group", item.viewData.getString("type").equals("group"));
                sendArray.add(to);
            }
        }

        finish();
        listener.onSelected(sendArray);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statics are cleared only when the activity is leaving for good, so a destroy caused
        // by a configuration change keeps them for the recreated activity.
        if (isFinishing()) {
            chatMsg = null;
            listener = null;
        }
    }
}
