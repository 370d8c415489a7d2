/*
 * Shows a group's settings card: it loads the group and the current user's membership from the
 * server and binds them to a view model. It then lets the user invite or remove members, mute
 * notifications, rename the group or their in-group nickname, clear the history or leave. getData
 * is the hub: it fills groupData and userData, rebuilds the view model and the member-grid
 * buttons, and every successful edit calls it again to refresh. updateNickname and updateGroupName
 * read groupData and userData, so they rely on an earlier successful getData. Clearing history and
 * leaving both delete local messages with type 2 and then return to the main screen.
 */
package com.obratra.im.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.PropertySetActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Http;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.UserCardActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.ViewUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.core.ViewModelAdapter;
import com.valretro.juicer.view.JGridLayout;

import java.util.List;

/**
 * 群聊设置
 */
public class GroupCardActivity extends BaseActivity {

    /**
     * Group id from the launching intent, 0 when the extra is absent; it is sent with every
     * request this screen makes.
     */
    private long groupId;
    private ViewModel viewModel;
    /**
     * Last loaded group and membership objects; both stay null until the first successful load and
     * are replaced on each refresh.
     */
    private JSONObject groupData;
    private JSONObject userData;

    /**
     * Puts the id under the "groupId" extra that onCreate reads back.
     */
    public static void startActivity(Context activity, long groupId){
        Intent intent = new Intent(activity, GroupCardActivity.class);
        intent.putExtra("groupId", groupId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_card);

        groupId = getIntent().getLongExtra("groupId", 0);

        getData();
    }

    /**
     * 获取群组数据
     */
    private void getData(){

        // The loading layout covers the card until the response is checked; hideLoading runs only
        // when both the group and the membership objects are present.
        LoadingLayout loading = getView(R.id.loading, LoadingLayout.class);
        loading.showLoading();

        // 获取群数据
        JSONObject request = new JSONObject();
        request.put("groupId", groupId);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/group/info/v1", request, config, new Response(){
            @Override
            public void onSuccess(JSONObject response, String sourceResponse) {

                // 群详情
                JSONObject group = response.getJSONObject("group");
                // 用户群详情
                JSONObject user = response.getJSONObject("user");

                // A missing group object means the group was deleted by its owner, so the activity
                // closes instead of rendering. This is checked before the membership so that case
                // gets its own message.
                if(group == null){
                    Toast.makeText(GroupCardActivity.this, "群已被群主删除", Toast.LENGTH_SHORT).show();
                    GroupCardActivity.this.finish();
                    return;
                }

                // A missing membership object means the user is no longer in the group, so the
                // card closes with that message.
                if(user == null){
                    Toast.makeText(GroupCardActivity.this, "你已不在群组中", Toast.LENGTH_SHORT).show();
                    GroupCardActivity.this.finish();
                    return;
                }

                groupData = group;
                userData = user;

                // The view model wraps the loading layout and the whole response, so the layout
                // bindings can read both group and user fields.
                viewModel = new ViewModel(loading, response);
                // The switch holds the inverse of the server's notify flag: notify true is shown
                // as blockNotify false.
                viewModel.put("blockNotify", !user.getBooleanValue("notify"));
                viewModel.setViewModelListener(new ViewModelAdapter(){
                    @Override
                    public void onModelChanged(String property) {
                        // Only blockNotify changes reach the server. Turning blockNotify on sends
                        // notify false, which is the inverse of the value just stored in the view
                        // data.
                        switch (property){
                            case "blockNotify":
                                JSONObject request = new JSONObject();
                                request.put("groupId", groupId);
                                request.put("notify", !viewModel.getViewdata().getBooleanValue("blockNotify"));
                                Http.request(GroupCardActivity.this, "/group/user/update/v1", request, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject data, String msg) {
                                    }
                                });
                                break;
                        }
                    }
                });
                loading.hideLoading();

                // 添加添加按钮
                View button1 = ViewUtil.inflate(GroupCardActivity.this, R.layout.member_add);
                viewModel.getView(R.id.members, JGridLayout.class).addView(button1);

                // 添加删除按钮
                View button2 = ViewUtil.inflate(GroupCardActivity.this, R.layout.member_delete);
                if(user.getBooleanValue("canDelete")){
                    viewModel.getView(R.id.members, JGridLayout.class).addView(button2);
                }

                // 点击好友
                viewModel.getView(R.id.members, JGridLayout.class).setOnItemClickListener(new JGridLayout.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index, JSONObject data) {
                        UserCardActivity.startActivity(GroupCardActivity.this, data.getLongValue("userId"));
                    }
                });

                // 点击添加按钮
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 获取选择数据
                        JSONObject data = new JSONObject();
                        data.put("groupId", groupId);
                        // The picker loads its candidates from /group/friend/list/v1, passing this
                        // groupId, and reports the chosen people back through onSelected.
                        SelectPeopleActivity.startActivity(GroupCardActivity.this, "/group/friend/list/v1", data, false, false, null, true, new SelectPeopleActivity.Listener() {
                            @Override
                            public void onSelected(List<SelectPeopleActivity.PeopleItem> list) {

                                // Copies the chosen ids into a primitive array for inviteeIdArray,
                                // in selection order; for example, picking three people gives an
                                // array of length 3.
                                long userIds[] = new long[list.size()];
                                int index = 0;
                                for(SelectPeopleActivity.PeopleItem item : list){
                                    userIds[index++] = item.userId;
                                }

                                // 添加到群
                                JSONObject request = new JSONObject();
                                request.put("groupId", groupId);
                                request.put("inviteeIdArray", userIds);
                                RequestConfig config = new RequestConfig();
                                config.mask = true;
                                Http.request(GroupCardActivity.this, "/group/user/add/v1", request, config, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject data, String msg) {
                                        Toast.makeText(GroupCardActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                        // After a successful invite the card reloads, so the new
                                        // members appear in the grid.
                                        getData(); // 刷新
                                    }
                                });
                            }
                        });
                    }
                });

                // 点击删除按钮
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // GroupMemberActivity calls onDelete after a successful removal, and this
                        // card then reloads its member grid.
                        GroupMemberActivity.startActivity(GroupCardActivity.this, groupId, new GroupMemberActivity.Listener() {
                            @Override
                            public void onDelete() {
                                getData(); // 刷新
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 清空群聊天记录
     */
    public void clearRecord(View view){
        // Nothing happens unless the user confirms. The server history is cleared first, and the
        // local messages of this group (type 2) are deleted only in the success callback.
        DialogUtil.confirm(this, "是否确定要删除该群的聊天记录?", new DialogUtil.OnConfirmListener(){
            @Override
            public void onConfirm(boolean ok) {
                if(ok){
                    JSONObject request = new JSONObject();
                    request.put("targetId", groupId);
                    request.put("type", "group");
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(GroupCardActivity.this, "/user/message/clear/v1", request, config, new Response(){
                        @Override
                        public void onSuccess(JSONObject data, String msg) {

                            // 成功后删除本地记录
                            ChatMsg.deleteMsg(UserService.getUid(GroupCardActivity.this), groupId, 2);
                            Toast.makeText(GroupCardActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            // After clearing, the app returns to the main screen rather than
                            // staying on the card.
                            MainActivity.goToMain(GroupCardActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * 修改群昵称
     */
    public void updateNickname(View view){
        // Prefills the editor with the current nickName from userData, which is set only after
        // getData succeeds. The submitted text is sent unchanged as nickName.
        PropertySetActivity.startActivity(this, "修改群昵称", "请输入昵称", userData.getString("nickName"), new PropertySetActivity.Listener() {
            @Override
            public void onSubmited(String data) {
                RequestConfig config = new RequestConfig();
                config.mask = true;
                JSONObject request = new JSONObject();
                request.put("groupId", groupId);
                request.put("nickName", data);
                // Uses the same update endpoint as the notification switch, but sends nickName
                // instead of notify.
                Http.request(GroupCardActivity.this, "/group/user/update/v1", request, config, new Response(){
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        Toast.makeText(GroupCardActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        getData(); // 刷新
                    }
                });
            }
        });
    }

    /**
     * 退出群组
     */
    public void delete(View view){
        // Leaving happens only after confirmation. Local messages for the group are removed only
        // once the server accepts the request.
        DialogUtil.confirm(this, "是否要退出群聊?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean ok) {
                if(ok){
                    JSONObject request = new JSONObject();
                    request.put("groupId", groupId);
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(GroupCardActivity.this, "/user/group/delete/v1", request, config, new Response(){
                        @Override
                        public void onSuccess(JSONObject data, String msg) {
                            // 删除聊天记录
                            ChatMsg.deleteMsg(UserService.getUid(GroupCardActivity.this), groupId, 2);

                            Toast.makeText(GroupCardActivity.this, "成功退出群组", Toast.LENGTH_SHORT).show();
                            MainActivity.goToMain(GroupCardActivity.this);
                        }
                    });
                }
            }
        });
    }

    /**
     * 修改群名
     */
    public void updateGroupName(View view){
        // Prefills the editor with the group name from groupData. A successful rename reloads the
        // card so the new name shows.
        PropertySetActivity.startActivity(this, "修改群名", "请输入新群名", groupData.getString("name"), new PropertySetActivity.Listener() {
            @Override
            public void onSubmited(String data) {
                RequestConfig config = new RequestConfig();
                config.mask = true;
                JSONObject request = new JSONObject();
                request.put("groupId", groupId);
                request.put("name", data);
                Http.request(GroupCardActivity.this, "/group/update/v1", request, config, new Response(){
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        Toast.makeText(GroupCardActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                        getData(); // 刷新
                    }
                });
            }
        });
    }

}
