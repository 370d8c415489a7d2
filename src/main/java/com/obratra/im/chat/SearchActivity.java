/*
 * Serves two searches on one screen, chosen by the "type" extra that the two start methods set. In
 * chat mode the user presses search, and a background task queries locally stored messages for the
 * keyword, building rows that open the matching chat. In contact mode the search button is hidden;
 * the friend list is fetched once into contact, and every text change filters it locally by
 * prefix, with rows opening the friend's card.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TaskUtil;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

/**
 * 搜索
 */
public class SearchActivity extends BaseActivity {

    private String type;
    private JListView list;
    /**
     * Friend list for contact mode; it stays null until the request succeeds, and typing before
     * then changes nothing.
     */
    private JSONArray contact;

    public static void startChatActivity(Context activity){
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("type", "chat");
        activity.startActivity(intent);
    }

    public static void startContactActivity(Context activity){
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("type", "contact");
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_search);

        type = getIntent().getStringExtra("type");

        list = getView(R.id.list, JListView.class);
        switch (type){
            case "chat":

                getView(R.id.searchContent, EditText.class).setHint("搜索聊天记录");
                list.setOnListClickListener(new JListView.OnListClickListener() {
                    @Override
                    public void onItemClick(View view, JSONObject data, int position) {

                        // Rebuilds the ChatMsg that search() stored under "msg" in the row data.
                        ChatMsg chatMsg = data.getObject("msg", ChatMsg.class);

                        // itemType 2 opens a group chat and 1 a friend chat, both positioned on
                        // the found message id; for any other type the screen just closes.
                        if(chatMsg.itemType == 2){
                            ChatActivity.startGroupActivity(SearchActivity.this, chatMsg.itemId, chatMsg.groupName, false, chatMsg.getId(), 0);
                        }else if(chatMsg.itemType == 1){
                            ChatActivity.startFriendActivity(SearchActivity.this, chatMsg.itemId, chatMsg.nickname, false, chatMsg.getId());
                        }

                        finish();
                    }
                });
                break;
            case "contact":

                getView(R.id.searchContent, EditText.class).setHint("搜索通讯录 - 昵称或昵称首字母");
                getView(R.id.search).setVisibility(View.GONE);
                list.setOnListClickListener(new JListView.OnListClickListener() {
                    @Override
                    public void onItemClick(View view, JSONObject data, int index) {
                        UserCardActivity.startActivity(SearchActivity.this, data.getLongValue("userId"));
                        finish();
                    }
                });
                getView(R.id.searchContent, EditText.class).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {

                        // Text typed before the friend list arrives is ignored, and the list is
                        // not filtered again when the data lands.
                        if(contact == null) return;

                        String text = s.toString().trim();
                        // Empty or whitespace-only text clears the results instead of matching
                        // every contact.
                        if(text.isEmpty()){
                            list.getAdapter().clear(true);
                            return;
                        }

                        List<JListView.ListItem> result = new LinkedList<>();
                        for(int i = 0; i < contact.size(); ++i){
                            JSONObject item = contact.getJSONObject(i);
                            // Case-sensitive prefix match on nickName or letter; for example, "Li"
                            // matches the nickName "Lisa" but not "Ali".
                            if(item.getString("nickName").startsWith(text) || item.getString("letter").startsWith(text)){
                                result.add(list.parse(item, R.layout.contact_item));
                            }
                        }

                        // Replaces the previous results with the new matches on each keystroke.
                        list.getAdapter().clear(false);
                        list.getAdapter().addItems(result, true);
                    }
                });

                // 加载通讯录数据
                RequestConfig config = new RequestConfig();
                config.cache = true;
                // The friend list is requested with caching enabled and no request body; only its
                // "list" array is kept.
                Http.request(this, "/user/friend/list/v1", null, config, new Response(){
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        contact = data.getJSONArray("list");
                    }
                });
                break;
        }
    }

    /**
     * 点击搜索
     */
    public void search(View view){

        final String keyword = getView(R.id.searchContent, EditText.class).getText().toString();
        // An empty keyword starts no search.
        if(StringUtil.isEmpty(keyword)) return;

        TaskUtil.Config config = new TaskUtil.Config();
        config.mask = true;
        TaskUtil.execute(this, config, new TaskUtil.TaskListener(){
            @Override
            public Object doInBackground(TaskUtil.CommonTask task) {

                // The database query and row parsing run in doInBackground; the rows are attached
                // to the adapter only in onPostExecute.
                List<ChatMsg> list = ChatMsg.search(UserService.getUid(SearchActivity.this), keyword);
                List<JListView.ListItem> items = new LinkedList<>();

                // 渲染成数据
                for(ChatMsg msg : list){

                    JSONObject item = new JSONObject();
                    // The whole ChatMsg is kept under "msg" so the click handler can read it back;
                    // text and head are copied to top-level keys of the row data.
                    item.put("msg", msg);
                    item.put("text", msg.text);
                    item.put("head", msg.headUrl);

                    JListView.ListItem viewItem = SearchActivity.this.list.parse(item, R.layout.main_search_item);
                    items.add(viewItem);
                }

                return items;
            }

            @Override
            public void onPostExecute(Object result) {
                List<JListView.ListItem> items = (List<JListView.ListItem>)result;

                SearchActivity.this.list.getAdapter().clear(false);
                SearchActivity.this.list.getAdapter().addItems(items, true);

                // The emptiness check reads the adapter after the new items are added, so a search
                // with no matches shows the "not found" toast.
                if(SearchActivity.this.list.getAdapter().getData().isEmpty()){
                    Toast.makeText(SearchActivity.this, "找不到聊天记录", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
