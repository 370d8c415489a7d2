/*
 * Matches the phone's address book against the server and lists the result in two parts. Contacts
 * who already have accounts appear as header rows that can be opened or picked for a batch friend
 * invite. The rest appear in a letter-indexed list, where a tap opens an SMS invitation.
 * startActivity opens the screen only after contact permission is granted. getData reads every
 * phone entry into a JSON array, posts it, builds the rows, then reapplies the current single or
 * multi mode. mulMode and singleMode toggle the add buttons, checkboxes and footer buttons on
 * every row in friendArray, and submit sends the checked users' ids with a greeting the user
 * types.
 */
package com.obratra.im.user;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.list.JIndexListView;
import com.valretro.juicer.view.JListView;

import java.util.LinkedList;
import java.util.List;

/**
 * 新的朋友
 */

public class ContactFriendListActivity extends BaseActivity {

    /**
     * The screen is launched from inside the permission callback. Without contact access the user
     * sees only a toast, and getData never runs.
     */
    public static void startActivity(final BaseActivity activity, final boolean mulMode) {
        PermissionUtil.requestContact(activity, new PermissionListener() {
            public void onPermissionSuccess() {
                Intent intent = new Intent(activity, ContactFriendListActivity.class);
                intent.putExtra("mulMode", mulMode);
                activity.startActivity(intent);
            }

            public void onPermissionFail() {
                Toast.makeText(activity, "读取通讯录需要系统权限", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private JIndexListView list;
    /**
     * Holds one ViewModel per contact who already has an account, in server order. The mode
     * switches and getSelectedFriend walk this list, so rows shown as invite items are never
     * selectable.
     */
    private List<ViewModel> friendArray = new LinkedList<ViewModel>();
    /**
     * Starts from the "mulMode" extra; getData reapplies it to the rows once they exist.
     */
    private boolean isMulMode = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_friend_list);

        isMulMode = getIntent().getBooleanExtra("mulMode", false);

        list = getView(R.id.list, JIndexListView.class);
        // This listener covers the indexed list rows, which are contacts without an account. It
        // opens the SMS app addressed to the row's mobile, with a fixed invitation text.
        list.setOnItemClickListener(new JIndexListView.OnItemClickListener() {
            public void onItemClick(View view, int position, JListView.ListItem listItem) {
                String mobile = listItem.viewData.getString("mobile");
                String smsBody = "工程派, 连接工程的一切, 我已在使用, 邀请你也加入 http://www.app.example";
                MobileUtil.openSms(ContactFriendListActivity.this, mobile, smsBody);
            }
        });

        // The title row is added as the first header, so it sits above the account-holder rows
        // that getData adds as later headers.
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_friend_list_item_title, null);
        textView.setText("工程派用户");
        list.getListView().addHeaderView(textView);

        getData();
    }

    /**
     * Switches every account row to checkbox picking with all boxes cleared. The submit button
     * stays hidden until a box is checked. The view argument is unused, so getData can call this
     * with null.
     */
    public void mulMode(View view) {
        getView(R.id.singleMode).setVisibility(View.VISIBLE);
        getView(R.id.mulMode).setVisibility(View.GONE);
        getView(R.id.submit).setVisibility(View.GONE);

        for (ViewModel model : friendArray) {
            model.getRootView().findViewById(R.id.add).setVisibility(View.GONE);
            CheckBox checkBox = (CheckBox) model.getRootView().findViewById(R.id.selected);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.VISIBLE);
        }

        isMulMode = true;
    }

    /**
     * Restores the per-row add buttons, clears and hides every checkbox, and shows the
     * multi-select toggle. Like mulMode, it accepts null.
     */
    public void singleMode(View view) {
        getView(R.id.mulMode).setVisibility(View.VISIBLE);
        getView(R.id.singleMode).setVisibility(View.GONE);
        getView(R.id.submit).setVisibility(View.GONE);

        for (ViewModel model : friendArray) {
            model.getRootView().findViewById(R.id.add).setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) model.getRootView().findViewById(R.id.selected);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }

        isMulMode = false;
    }

    private void getData() {
        list.getAdapter().clear(true);

        // 1.拿到手机通讯录
        JSONArray array = new JSONArray();
        // 获得contentProvider
        Uri url = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver resolver = this.getContentResolver();
        // 通过contentProvider 取到 所有的通讯录数据
        Cursor cursor = resolver.query(url, null, null, null, null);
        // The query has no projection or filter, so each phone number becomes its own entry. A
        // contact with two numbers is therefore sent twice, with the same name.
        if (cursor != null) {
            // 3.取出每条通讯录 中 name 和 mobile
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String mobile = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                contact.put("contactName", name);
                contact.put("mobile", mobile);

                array.add(contact);
            }
            cursor.close();
        }

        // 2.请求服务器
        JSONObject content = new JSONObject();
        content.put("contactArray", array);

        // The request body is {"contactArray":[{"contactName":...,"mobile":...},...]}. Each entry
        // in the response "list" is read for exist and, for account holders, userId.
        Http.request(this, "/user/friend/checkContact/v1", content, new Response() {
            public void onSuccess(JSONObject object, String tip) {
                List<JListView.ListItem> listItems = new LinkedList<JListView.ListItem>();

                JSONArray array = object.getJSONArray("list");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject viewData = array.getJSONObject(i);
                    boolean exist = viewData.getBooleanValue("exist");
                    // Account holders become standalone header views rather than list items. That
                    // keeps them out of the letter index and reachable through friendArray for
                    // mode changes and selection.
                    if (exist) {
                        ViewModel model = new ViewModel(ContactFriendListActivity.this, R.layout.contact_friend_list_item_add, viewData);
                        // The row's data is stored as its tag so the click handler can read the
                        // userId from the clicked view.
                        model.getRootView().setTag(viewData);
                        model.getRootView().setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // In multi mode a tap toggles the row's checkbox, then recounts
                                // all selections. The footer shows submit while at least one row
                                // is checked and swaps back to the single-mode toggle when the
                                // count drops to zero.
                                if (isMulMode) { // 多选添加
                                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.selected);
                                    checkBox.toggle();

                                    // 底部提交按钮的显示和隐藏
                                    if (getSelectedFriend().length == 0) {
                                        getView(R.id.singleMode).setVisibility(View.VISIBLE);
                                        getView(R.id.submit).setVisibility(View.GONE);
                                    } else {
                                        getView(R.id.singleMode).setVisibility(View.GONE);
                                        getView(R.id.submit).setVisibility(View.VISIBLE);
                                    }
                                } else { //单人添加
                                    JSONObject viewData = (JSONObject) v.getTag();
                                    long userId = viewData.getLongValue("userId");
                                    UserCardActivity.startActivity(ContactFriendListActivity.this, userId);
                                }
                            }
                        });
                        friendArray.add(model);

                        list.getListView().addHeaderView(model.getRootView());
                    } else {
                        listItems.add(list.parse(viewData, R.layout.contact_friend_list_item_invite));
                    }
                }

                // Invite rows are grouped by their "letter" value. The mode call that follows sets
                // the buttons and checkboxes on each new header row.
                list.setListData(listItems, "letter");

                if (isMulMode) {
                    mulMode(null);
                } else {
                    singleMode(null);
                }
            }
        });
    }

    public void submit(View view) {
        // The input dialog is prefilled with a greeting built from the user's nickname. Whatever
        // text the user confirms is sent as checkInfo, together with the checked ids.
        DialogUtil.input(this, null, "你好， 我是" + UserService.getNickname(this), new DialogUtil.OnInputListener() {
            public void onInput(String checkInfo) {
                JSONObject content = new JSONObject();
                content.put("friendIdArray", getSelectedFriend());
                content.put("checkInfo", checkInfo);

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(ContactFriendListActivity.this, "/user/friend/batchInvite/v1", content, config, new Response() {
                    public void onSuccess(JSONObject object, String tip) {
                        Toast.makeText(ContactFriendListActivity.this, "成功发出好友邀请", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 获取选中的好友
     */
    private Long[] getSelectedFriend() {
        // Walks friendArray in order and collects the userId of each row whose checkbox is ticked.
        // For example, three rows with the first and third checked give [id1, id3]; with none
        // checked it returns an empty array.
        List<Long> list = new LinkedList<Long>();
        for (ViewModel model : friendArray) {
            CheckBox checkBox = (CheckBox) model.getRootView().findViewById(R.id.selected);
            if (checkBox.isChecked()) {
                list.add(model.getViewdata().getLongValue("userId"));
            }
        }

        return list.toArray(new Long[list.size()]);
    }
}
