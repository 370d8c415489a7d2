/*
 * Shows the members of one project and lets the user invite others, either by sending a project
 * card to chosen friends or by sharing an invite link. getData loads the member list from the
 * server and rebuilds the rows. In guide mode, the first successful load opens the invite choice
 * once. invite sends the card, then stores a local copy of the sent message: a broadcast record
 * when more than one person was chosen, and a single chat message otherwise. share asks the server
 * for an invite record and passes its title, content and a link built from its id to the share
 * menu.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.ShareUtil;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;

import java.util.List;

/**
 * 项目通讯录
 */
public class ProjectContactActivity extends BaseActivity {

    private JSwipeListView list;
    /**
     * Read from the launching Intent; it is 0 when the extra is missing.
     */
    private long           projectId;
    /**
     * Set to false after the first successful load, so later refreshes do not reopen the invite
     * dialog.
     */
    private boolean        guide;

    public static void startActivity(Context context, long projectId, boolean guide) {
        Intent intent = new Intent(context, ProjectContactActivity.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("guide", guide);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_contact);

        projectId = getIntent().getLongExtra("projectId", 0);
        guide = getIntent().getBooleanExtra("guide", false);

        list = getView(R.id.list, JSwipeListView.class);
        // Pull-to-refresh reloads with the rows cleared first; tapping a row opens that member's
        // details within this project.
        list.setJSwipeListListener(new JSwipeListView.JSwipeListListener<JSONObject>() {
            @Override
            public void onPullRefresh() {
                getData(true);
            }

            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                ProjectUserInfoActivity.startActivity(ProjectContactActivity.this, projectId, data.getLongValue("userId"));
            }
        });

        getData(true);
    }

    /**
     * With expire true, the rows are cleared before the request, so the loader shows on an empty
     * list. With expire false, the old rows stay on screen and are cleared only when the response
     * arrives. Either way the list ends up holding only the rows from this response.
     */
    private void getData(boolean expire) {
        list.showLoading();
        if (expire) {
            list.getAdapter().clear(true);
        }

        JSONObject formData = new JSONObject();
        formData.put("projectId", projectId);

        RequestConfig config = new RequestConfig();
        // The request is made with caching turned on and with the list as its loading view.
        config.cache = true;
        config.setLoadingView(list);

        Http.request(this, "/project/user/list/v1", formData, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String cacheTime) {
                if (!expire) {
                    list.getAdapter().clear(false);
                }

                JSONArray array = response.getJSONArray("list");
                for (int i = 0; i < array.size(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    // Each row's display name is nickName, a spaced dash, then role, so values A
                    // and B give "A - B". A missing field shows as the text null through string
                    // concatenation.
                    object.put("name", object.getString("nickName") + " - " + object.getString("role"));
                    // Parsed rows are added straight into the adapter's data, so the
                    // notifyDataSetChanged call after the loop is what makes them appear.
                    list.getAdapter().getData().add(list.parse(object, R.layout.project_contact_item));
                }

                list.getAdapter().notifyDataSetChanged();
                list.hideLoading();

                // 引导模式下首次加载后自动弹出邀请方式
                if (guide) {
                    guide = false;
                    // Passing null works because addUser never reads its View argument.
                    addUser(null);
                }
            }
        });
    }

    public void addUser(View view) {
        DialogUtil.list(this, "选择邀请方式", new String[]{"好友邀请", "第三方平台邀请"}, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int position, String text) {
                // Index 0 is the friend invite and index 1 the third-party share; any other index
                // does nothing.
                switch (position) {
                    case 0:
                        invite();
                        break;
                    case 1:
                        share();
                        break;
                }
            }
        });

    }

    private void invite() {
        SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> peopleList) {

                // Holds one entry per chosen person, each marked as not a group and carrying the
                // name and user id. The same array is reused later to decide which kind of local
                // message to store.
                final JSONArray toArray = new JSONArray();

                for (SelectPeopleActivity.PeopleItem people : peopleList) {
                    JSONObject object = new JSONObject();
                    object.put("group", false);
                    object.put("name", people.name);
                    object.put("toId", people.userId);
                    toArray.add(object);
                }

                // 发送项目名片
                JSONObject formData = new JSONObject();
                // cardId carries this project's id, because the card being sent is this project.
                formData.put("cardId", projectId);
                formData.put("toArray", toArray);

                RequestConfig config = new RequestConfig();
                config.mask = true;

                Http.request(ProjectContactActivity.this, "/message/sendProjectCard/v1", formData, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject response, String cacheTime) {
                        // Only the first returned message is read; its project card and createTime
                        // fill the local copy whether one or many people were chosen.
                        JSONObject object = response.getJSONArray("msgArray").getJSONObject(0);
                        JSONObject projectCard = object.getJSONObject("projectCard");

                        ChatMsg msg;
                        // Two or more recipients give one broadcast record holding the whole
                        // recipient list as JSON; a single recipient gives a friend chat message
                        // to that person.
                        if (toArray.size() > 1) {
                            // 创建一条群发消息
                            BroadcastMsg broadcastMsg = new BroadcastMsg();

                            broadcastMsg.userId = UserService.getUid(ProjectContactActivity.this);
                            broadcastMsg.toArrayJson = toArray.toJSONString();
                            broadcastMsg.msgType = 9;
                            broadcastMsg.projectId = projectCard.getLongValue("projectId");
                            broadcastMsg.projectName = projectCard.getString("name");
                            broadcastMsg.projectLogo = projectCard.getString("smallLogoUrl");
                            broadcastMsg.projectType = projectCard.getString("type");
                            broadcastMsg.time = object.getLongValue("createTime");
                            broadcastMsg.save();
                        } else {
                            JSONObject to = object.getJSONObject("to");

                            long uid = UserService.getUid(ProjectContactActivity.this);
                            long toid = toArray.getJSONObject(0).getLongValue("toId");
                            String nickname = to.getString("nickName");
                            String smallheadurl = to.getString("smallHeadUrl");

                            // 创建一条单发消息
                            msg = ChatMsg.createMsg(uid, toid, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Project);
                            msg.projectId = projectCard.getLongValue("projectId");
                            msg.projectName = projectCard.getString("name");
                            msg.projectLogo = projectCard.getString("smallLogoUrl");
                            msg.projectType = projectCard.getString("type");
                            // Marked as sent at once, because the server has already accepted the
                            // card by the time this runs.
                            msg.sendStatus = ChatMsg.SendStatus_Success;
                            msg.time = object.getLongValue("createTime");

                            msg.save();


                        }

                        Toast.makeText(ProjectContactActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void share() {
        // 获取分享数据
        JSONObject formData = new JSONObject();
        formData.put("projectId", projectId);

        RequestConfig config = new RequestConfig();
        config.mask = true;

        Http.request(this, "/project/invite/add/v1", formData, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String cacheTime) {
                JSONObject invite = response.getJSONObject("invite");

                // With no invite in the response, nothing is shared and no message is shown.
                if (invite != null) {
                    String title = invite.getString("title");
                    String content = invite.getString("content");
                    long inviteId = invite.getLongValue("inviteId");

                    // 打开分享菜单
                    String url = Constants.getProjectInviteUrl(inviteId);
                    ShareUtil.share(ProjectContactActivity.this, title, content, url);
                }
            }
        });

    }

}
