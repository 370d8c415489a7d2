/*
 * Shows the user's friend list as a letter-indexed list topped by four fixed shortcut rows: new
 * friends, group chats, companies and projects. onCreate builds the rows with createHeader and
 * attaches them as list headers. It routes their clicks through onClick, which picks the screen to
 * open by comparing the clicked view with the stored fields. getContactList fetches the friends
 * and the pending invite count, shows the count as a badge on the new-friends row, and fills the
 * list grouped by each item's letter field. Tapping a friend opens their card, except the user's
 * own entry, which opens a chat.
 */
package com.obratra.im.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.obratra.company.CompanyListActivity;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.chat.GroupListActivity;
import com.obratra.project.ProjectListActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity implements View.OnClickListener {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ContactActivity.class));
    }

    /**
     * Badge on the new-friends row that shows pending invites; it is looked up once that header
     * has been inflated.
     */
    private TextView friendCount;
    private JIndexListView list;
    private View friends, groups, companys, projects;
    /**
     * Current user's id, compared with each tapped item's userId to tell the user's own entry from
     * a friend.
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact);

        userId = UserService.getUid(this);

        list = getView(R.id.list, JIndexListView.class);
        list.getListView().setVerticalScrollBarEnabled(false);

        this.friends = this.createHeader(R.drawable.ic_newfriend, "新的朋友");
        this.groups = this.createHeader(R.drawable.ic_group, "我的群聊");
        this.companys = this.createHeader(R.drawable.ic_company, "我的公司");
        this.projects = this.createHeader(R.drawable.ic_project, "我的项目");

        // Headers appear in the order they are added here, so projects sits above companies even
        // though the views are created in the other order.
        list.getListView().addHeaderView(friends);
        list.getListView().addHeaderView(groups);
        list.getListView().addHeaderView(projects);
        list.getListView().addHeaderView(companys);

        friends.setOnClickListener(this);
        groups.setOnClickListener(this);
        companys.setOnClickListener(this);
        projects.setOnClickListener(this);

        friendCount = (TextView) friends.findViewById(R.id.msgCount);

        list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            public void onItemClick(View view, int position, JListView.ListItem listItem) {
                // This local userId shadows the field, so the field is reached through
                // ContactActivity.this to compare the two.
                long userId = listItem.viewData.getLongValue("userId");
                if (userId == ContactActivity.this.userId) { // 我自己
                    String userName = UserService.getNickname(ContactActivity.this);
                    // The user's own entry opens a chat using their own id and stored nickname,
                    // with false and 0 passed through to ChatActivity.
                    ChatActivity.startFriendActivity(ContactActivity.this, userId, userName, false, 0);
                } else { // 朋友
                    UserCardActivity.startActivity(ContactActivity.this, userId);
                }
            }
        });

        getContactList();
    }

    /**
     * Inflates contact_header without a parent so the row can be handed to addHeaderView. Each
     * call makes a new view with the given icon and title.
     */
    private View createHeader(int resId, String name) {
        View view = LayoutInflater.from(this).inflate(R.layout.contact_header, null, false);

        TextView tvName = (TextView) view.findViewById(R.id.name);
        tvName.setText(name);

        ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
        ivIcon.setImageResource(resId);

        return view;
    }

    /**
     * 请求好友列表
     */
    private void getContactList() {
        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/user/friend/list/v1", null, config, new Response() {
            public void onSuccess(JSONObject object, String tip) {
                int inviteCount = object.getIntValue("inviteCount");
                Util.showMsgCount(friendCount, inviteCount);

                JSONArray array = object.getJSONArray("list");
                // Sized to the response. Each JSON entry becomes one contact_item row, and
                // setListData groups the rows by their "letter" value for the index.
                List<JListView.ListItem> listItems = new ArrayList<JListView.ListItem>(array.size());
                for (int i=0; i<array.size(); i++) {
                    JSONObject viewData = array.getJSONObject(i);
                    JListView.ListItem listItem = list.parse(viewData, R.layout.contact_item);
                    listItems.add(listItem);
                }
                list.setListData(listItems, "letter");
            }
        });
    }

    /**
     * Clicks are matched by identity against the four header views; any other view falls through
     * with no action.
     */
    public void onClick(View v) {
        if (v == friends) {
            NewFriendListActivity.startActivity(this, false);
        } else if (v == groups) {
            GroupListActivity.startActivity(this);
        } else if (v == companys) {
            CompanyListActivity.startActivity(this);
        } else if (v == projects) {
            ProjectListActivity.startActivity(this);
        }
    }
}
