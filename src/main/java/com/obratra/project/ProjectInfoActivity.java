/*
 * Displays one project's details from the server and lets the user change its building units and
 * participating companies, invite people and share the project. getProjectInfo is the hub: it runs
 * on every resume and again after each successful change here (deleting or adding a unit, merging
 * companies, adding a company, creating a group). Each run rebuilds the view model and both lists
 * from the response. The screens share projectId from the intent, buildingArray, projectData and
 * vm; qrcode and updateProject read vm, so they depend on a load having succeeded. Invitations
 * post a project card to the server and then store a local copy, either as a BroadcastMsg or as a
 * ChatMsg.
 */
package com.obratra.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.comp.MapViewActivity;
import com.obratra.app.comp.SelectPeopleActivity;
import com.obratra.app.core.BaseActivity;
import com.obratra.app.core.Constants;
import com.obratra.app.core.Http;
import com.obratra.app.entity.BroadcastMsg;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.ShareUtil;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.ForwardActivity;
import com.obratra.im.user.QRCodeActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.ui.FlowLayout;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.ViewModel;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ProjectInfoActivity extends BaseActivity {

    /**
     * Read from the launching intent and sent as "projectId" or "cardId" in every request this
     * screen makes.
     */
    private long projectId;

    /**
     * The "project" object from the last successful load, including the fields derived in
     * getProjectInfo; projectLocation reads its coordinates, and it stays null until a load
     * succeeds.
     */
    private JSONObject projectData;

    /**
     * The "user" object from the last successful load; it is null when the response has none, and
     * that same case makes isMember false.
     */
    private JSONObject userData;

    /**
     * Stays null until the first successful load. Its nullness decides whether the spinner is
     * shown and whether a cached response is accepted, and qrcode and updateProject read the view
     * data held in it.
     */
    private ViewModel vm;

    /**
     * Building unit names in display order. It starts empty so that addUnit's duplicate check and
     * copy work even before a load. It is replaced on every load and on addUnit success, and each
     * unit view's tag is an index into it.
     */
    private String[] buildingArray = new String[0];

    /**
     * Passes the id as the "projectId" extra that onCreate reads back.
     */
    public static void startActivity(Context context, long projectId) {
        Intent intent = new Intent(context, ProjectInfoActivity.class);
        intent.putExtra("projectId", projectId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_info);

        // If the extra is missing, the id falls back to 0L, and that value is what gets requested.
        projectId = getIntent().getLongExtra("projectId", 0L);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here instead of in onCreate means returning from any screen launched from this
        // one shows fresh data.
        getProjectInfo();
    }

    /**
     * Requests the project with caching on, stores the results in the fields, derives the display
     * fields, builds a new ViewModel and refills both FlowLayouts. A response without "project"
     * closes the screen.
     */
    private void getProjectInfo() {
        LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        // The spinner appears only on the first load; on later refreshes the existing content
        // stays visible until new data replaces it.
        if (vm == null) {
            loadingLayout.showLoading();
        }
        JSONObject data = new JSONObject();
        data.put("projectId", projectId);
        RequestConfig requestConfig = new RequestConfig();
        // Together with onCached below, a stored response can be shown ahead of the network reply,
        // but only on the first open.
        requestConfig.cache = true;
        Http.request(this, "/project/info/v1", data, requestConfig, new Response() {
            @Override
            public boolean onCached(JSONObject data) {
                // 只有vm为null才需要显示缓存
                return vm == null;
            }

            @Override
            public void onSuccess(final JSONObject data, String msg) {
                JSONObject proData = data.getJSONObject("project");
                // A missing "project" object is taken to mean the project was deleted; see the
                // else branch at the end.
                if (proData != null) {

                    ProjectInfoActivity.this.userData = data.getJSONObject("user");
                    ProjectInfoActivity.this.projectData = proData;

                    // Copies the JSON array into a String[] sized to match, so the delete and add
                    // handlers can index into it and copy it.
                    buildingArray = proData.getJSONArray("buildingArray").toArray(
                            new String[proData.getJSONArray("buildingArray").size()]);

                    JSONArray companyArray = proData.getJSONArray("companyArray");

                    // Derived values are written into proData before the ViewModel is built, so
                    // the layout can bind to them. hasLocationSnapshot is true only when the URL
                    // is non-empty.
                    proData.put("hasLocationSnapshot", !StringUtil.isEmpty(
                            proData.getString("locationSnapshotUrl")));
                    // The counts come straight from the array sizes; for example, three units give
                    // "单位工程数(3)" and two companies give "参建公司(2)".
                    proData.put("unitProjectTitle", "单位工程数(" + buildingArray.length + ")");
                    proData.put("companyTitle", "参建公司(" + companyArray.size() + ")");
                    // Province, city and county are joined with no separator.
                    proData.put("address", proData.getString("province") +
                            proData.getString("city") + proData.getString("county"));

                    // Set on the top-level response rather than on proData, and true exactly when
                    // a "user" object came back.
                    data.put("isMember", data.getJSONObject("user") != null);

                    // Building a new ViewModel on each success also makes vm non-null, so from
                    // then on onCached rejects cached copies and the spinner is skipped.
                    vm = new ViewModel(loadingLayout, data);

                    final FlowLayout unitList = vm.getView(R.id.unitProject, FlowLayout.class);
                    // The list is cleared first because this code runs on every resume and after
                    // every change; without it, unit views would pile up.
                    unitList.removeAllViews();
                    for (int i = 0; i < buildingArray.length; i++) {
                        View view = LayoutInflater.from(ProjectInfoActivity.this).inflate(
                                R.layout.project_info_unit, null);
                        TextView numberView = view.findViewById(R.id.name);
                        numberView.setText(buildingArray[i]);
                        // The tag is this unit's position in buildingArray at render time, and the
                        // delete handler uses it to decide which entry to leave out.
                        view.setTag(i);
                        unitList.addView(view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Tapping a unit asks for confirmation before deleting it; unlike
                                // the company list, no acl check is made here.
                                DialogUtil.confirm(ProjectInfoActivity.this,
                                        "删除可能会影响形象进度创建, 确定要删除吗?",
                                        new DialogUtil.OnConfirmListener() {
                                            @Override
                                            public void onConfirm(boolean ok) {
                                                if (ok) {
                                                    // Builds the remaining names by skipping the tapped
                                                    // index; for example, ["A","B","C"] with tag 1 sends
                                                    // ["A","C"]. The full remaining list is sent, not
                                                    // the removed name.
                                                    int tag = (int) v.getTag();
                                                    List<String> list = new LinkedList<>();
                                                    for (int i = 0; i < buildingArray.length; i++) {
                                                        if (i != tag) {
                                                            list.add(buildingArray[i]);
                                                        }
                                                    }
                                                    JSONObject data = new JSONObject();
                                                    data.put("projectId", projectId);
                                                    data.put("buildingArray", list.toArray(
                                                            new String[list.size()]));
                                                    RequestConfig requestConfig = new RequestConfig();
                                                    requestConfig.mask = true;
                                                    Http.request(ProjectInfoActivity.this,
                                                            "/project/building/update/v1",
                                                            data,
                                                            requestConfig,
                                                            new Response() {
                                                                @Override
                                                                public void onSuccess(
                                                                        JSONObject data,
                                                                        String msg) {
                                                                    Toast.makeText(ProjectInfoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                                                    // Reloading re-renders the units, so every tag
                                                                    // matches the new indices.
                                                                    getProjectInfo();
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }
                        });
                    }

                    final FlowLayout companyList = vm.getView(R.id.companyList, FlowLayout.class);
                    companyList.removeAllViews();
                    for (int i = 0; i < companyArray.size(); i++) {
                        final JSONObject companyData = companyArray.getJSONObject(i);
                        View view = LayoutInflater.from(ProjectInfoActivity.this).inflate(
                                R.layout.project_company_item, null);
                        TextView nameView = view.findViewById(R.id.name);
                        nameView.setText(companyData.getString("name"));
                        // The whole company object is stored as the tag, so the merge handler can
                        // read the companyId of both the source and the target.
                        view.setTag(companyData);
                        // Without acl.canUpdate the delete icon is hidden and no click listener is
                        // attached, so tapping a company does nothing.
                        if (data.getJSONObject("acl").getBooleanValue("canUpdate")) {
                            view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {

                                    // The last remaining company cannot be removed. Removing any
                                    // other company means merging its people into a company the
                                    // user picks.
                                    if (companyList.getChildCount() > 1) {
                                        List<String> list = new LinkedList<>();
                                        final List<JSONObject> data = new LinkedList<>();
                                        // Fills two parallel lists, names for the dialog and
                                        // company objects, in child order and leaving out the
                                        // tapped view, so the dialog index maps directly into
                                        // data. For example, with children A, B, C and B tapped,
                                        // the names are [A, C], and choosing index 1 picks C.
                                        for (int i = 0; i < companyList.getChildCount(); i++) {
                                            View item = companyList.getChildAt(i);
                                            if (item != v) {
                                                JSONObject company = (JSONObject) item.getTag();
                                                data.add(company);
                                                list.add(company.getString("name"));
                                            }
                                        }

                                        // 合并到
                                        DialogUtil.list(ProjectInfoActivity.this,
                                                "删除需要将该公司的人员移动到",
                                                list.toArray(new String[list.size()]),
                                                new DialogUtil.OnListSelectListener() {
                                                    @Override
                                                    public void onSelect(int which, String item) {
                                                        JSONObject fromCompany = (JSONObject) v.getTag();
                                                        // The target must be taken from the list here,
                                                        // because the next line declares a local also named
                                                        // data that shadows the list for the rest of this
                                                        // method.
                                                        JSONObject toCompany = data.get(which);
                                                        JSONObject data = new JSONObject();
                                                        data.put("projectId", projectId);
                                                        data.put("fromCompanyId", fromCompany.getLongValue("companyId"));
                                                        data.put("toCompanyId", toCompany.getLongValue("companyId"));
                                                        RequestConfig requestConfig = new RequestConfig();
                                                        requestConfig.mask = true;
                                                        // The combine request carries both companyIds; the
                                                        // tapped company is dropped only through this merge,
                                                        // with no separate delete request.
                                                        Http.request(ProjectInfoActivity.this,
                                                                "/project/company/combine/v1",
                                                                data,
                                                                requestConfig, new Response() {
                                                                    @Override
                                                                    public void onSuccess(JSONObject data, String msg) {
                                                                        // Reloading rebuilds the company list and its counts
                                                                        // after the merge.
                                                                        getProjectInfo();
                                                                    }
                                                                });
                                                    }
                                                });
                                    } else {
                                        Toast.makeText(ProjectInfoActivity.this, "至少要保留一个参建公司", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            view.findViewById(R.id.delete).setVisibility(View.GONE);
                        }

                        companyList.addView(view);
                    }
                    // The loading overlay is hidden only after both lists are filled.
                    loadingLayout.hideLoading();
                } else {
                    Toast.makeText(ProjectInfoActivity.this, "项目已经被创建人删除", Toast.LENGTH_SHORT).show();
                    // Closes this screen once the deleted-project message has been shown.
                    ProjectInfoActivity.this.finish();
                }
            }
        });
    }

    public void addCompany(View view) {
        // The add screen returns the name and type through this callback; they are posted, and a
        // reload shows the new company.
        ProjectCompanyAddActivity.startActivity(this, new ProjectCompanyAddActivity.Listener() {
            @Override
            public void onSubmit(String name, String type) {
                JSONObject data = new JSONObject();
                data.put("projectId", projectId);
                data.put("companyName", name);
                data.put("companyType", type);
                RequestConfig requestConfig = new RequestConfig();
                requestConfig.mask = true;
                Http.request(ProjectInfoActivity.this, "/project/company/add/v1", data, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        getProjectInfo();
                    }
                });
            }
        });
    }

    public void qrcode(View view) {
        // The logo, name and type come from vm's "project" object, so this depends on vm having
        // been set by a successful load.
        QRCodeActivity.startActivity(this, Constants.getProjectCardQRcode(projectId),
                vm.getViewdata().getJSONObject("project").getString("logoUrl"),
                vm.getViewdata().getJSONObject("project").getString("name"),
                vm.getViewdata().getJSONObject("project").getString("type"),
                "扫一扫加入项目", new QRCodeActivity.Listener() {
                    @Override
                    public void onShareAction() {
                        // ForwardActivity supplies the recipients as a JSONArray, which is posted
                        // unchanged and also stored as toArrayJson.
                        ForwardActivity.startActivity(ProjectInfoActivity.this, null, new ForwardActivity.Listener() {
                            @Override
                            public void onSelected(final JSONArray toArray) {
                                JSONObject sendData = new JSONObject();
                                sendData.put("cardId", projectId);
                                sendData.put("toArray", toArray);
                                RequestConfig requestConfig = new RequestConfig();
                                requestConfig.mask = true;
                                Http.request(ProjectInfoActivity.this, "/message/sendProjectCard/v1", sendData, requestConfig, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject data, String msg) {

                                        // Only the first element of msgArray is read, for the card
                                        // details and the creation time. A single BroadcastMsg is
                                        // stored whatever the number of recipients, unlike
                                        // inviteFriend.
                                        JSONObject projectCardMsg = data.getJSONArray("msgArray").getJSONObject(0);
                                        JSONObject projectCard = projectCardMsg.getJSONObject("projectCard");

                                        BroadcastMsg broadcastMsg = new BroadcastMsg();
                                        broadcastMsg.userId = UserService.getUid(ProjectInfoActivity.this);
                                        broadcastMsg.toArrayJson = toArray.toJSONString();
                                        broadcastMsg.msgType = 9;
                                        broadcastMsg.time = projectCardMsg.getLongValue("createTime");
                                        broadcastMsg.projectId = projectCard.getLongValue("projectId");
                                        broadcastMsg.projectLogo = projectCard.getString("smallLogoUrl");
                                        broadcastMsg.projectName = projectCard.getString("name");
                                        broadcastMsg.projectType = projectCard.getString("type");
                                        broadcastMsg.save();

                                        Toast.makeText(ProjectInfoActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    public void inviteFriend(View view) {
        SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> items) {
                // Each selected person becomes a recipient with group false, their name and their
                // userId as toId, in the same shape that the share path posts.
                JSONArray toArray = new JSONArray();
                for (SelectPeopleActivity.PeopleItem item : items) {
                    JSONObject to = new JSONObject();
                    to.put("group", false);
                    to.put("name", item.name);
                    to.put("toId", item.userId);
                    toArray.add(to);
                }
                JSONObject sendData = new JSONObject();
                sendData.put("cardId", projectId);
                sendData.put("toArray", toArray);
                RequestConfig requestConfig = new RequestConfig();
                requestConfig.mask = true;
                Http.request(ProjectInfoActivity.this, "/message/sendProjectCard/v1", sendData, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        JSONObject projectCardMsg = data.getJSONArray("msgArray").getJSONObject(0);
                        JSONObject projectCard = projectCardMsg.getJSONObject("projectCard");
                        // More than one recipient is stored as one BroadcastMsg. A single
                        // recipient becomes a ChatMsg in the one-to-one conversation, with sender
                        // and receiver ids taken from the local user and the local toArray.
                        if (toArray.size() > 1) {
                            BroadcastMsg broadcastMsg = new BroadcastMsg();
                            broadcastMsg.userId = UserService.getUid(ProjectInfoActivity.this);
                            broadcastMsg.toArrayJson = toArray.toJSONString();
                            broadcastMsg.msgType = 9;
                            broadcastMsg.projectId = projectCard.getLongValue("projectId");
                            broadcastMsg.projectName = projectCard.getString("name");
                            broadcastMsg.projectLogo = projectCard.getString("smallLogoUrl");
                            broadcastMsg.projectType = projectCard.getString("type");
                            broadcastMsg.time = projectCardMsg.getLongValue("createTime");
                            broadcastMsg.save();
                        } else {
                            JSONObject to = projectCardMsg.getJSONObject("to");
                            long fromId = UserService.getUid(ProjectInfoActivity.this);
                            // The receiver id comes from the local recipient list, not from the
                            // server's "to" object.
                            long toId = toArray.getJSONObject(0).getLongValue("toId");
                            String toNickName = to.getString("nickName");
                            String toSmallHeadUrl = to.getString("smallHeadUrl");
                            ChatMsg chatMsg = ChatMsg.createMsg(fromId, toId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Project);
                            chatMsg.projectId = projectCard.getLongValue("projectId");
                            chatMsg.projectName = projectCard.getString("name");
                            chatMsg.projectLogo = projectCard.getString("smallLogoUrl");
                            chatMsg.projectType = projectCard.getString("type");
                            // The message is stored as sent because the server has
                            // already accepted it.
                            chatMsg.sendStatus = ChatMsg.SendStatus_Success;
                            chatMsg.time = projectCardMsg.getLongValue("createTime");
                            chatMsg.save();
                        }
                        // The same confirmation toast is shown whichever kind of local record was
                        // stored.
                        Toast.makeText(ProjectInfoActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // 第三方网址
    public void inviteSocial(View view) {
        // Asks the server to create an invite, builds a share URL from the returned inviteId with
        // Constants, and passes it to ShareUtil with the invite's title and content.
        JSONObject data = new JSONObject();
        data.put("projectId", projectId);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.mask = true;
        Http.request(this, "/project/invite/add/v1", data, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                JSONObject invite = data.getJSONObject("invite");
                // If no "invite" object comes back, nothing is shared and no message is shown.
                if (invite != null) {
                    String title = invite.getString("title");
                    String content = invite.getString("content");
                    String url = Constants.getProjectInviteUrl(invite.getLongValue("inviteId"));
                    ShareUtil.share(ProjectInfoActivity.this, title, content, url);
                }
            }
        });
    }

    public void createGroup(View view) {
        JSONObject data = new JSONObject();
        data.put("projectId", projectId);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.mask = true;
        // Creates a group for the project and then reloads, so the screen reflects the group.
        Http.request(this, "/project/group/add/v1", data, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                Toast.makeText(ProjectInfoActivity.this, "项目群创建成功", Toast.LENGTH_SHORT).show();
                getProjectInfo();
            }
        });
    }

    public void addUnit(View view) {
        DialogUtil.input(this, "请输入单位工程名称", null, new DialogUtil.OnInputListener() {
            @Override
            public void onInput(String text) {
                // Names are compared with equals, so the duplicate check is exact and
                // case-sensitive; a duplicate shows a toast and sends nothing.
                for (String unit : buildingArray) {
                    if (unit.equals(text)) {
                        Toast.makeText(ProjectInfoActivity.this, "该单位工程已经存在", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Builds a grown copy before the request is sent; buildingArray itself is only
                // replaced once the server confirms. For ["A","B"] plus "C" the array
                // becomes length 3 and the whole array is sent.
                final String[] newArray = Arrays.copyOf(buildingArray, buildingArray.length + 1);
                newArray[newArray.length - 1] = text;

                JSONObject data = new JSONObject();
                data.put("projectId", projectId);
                data.put("buildingArray", newArray);

                RequestConfig requestConfig = new RequestConfig();
                requestConfig.mask = true;
                Http.request(ProjectInfoActivity.this, "/project/building/update/v1", data, requestConfig, new Response() {
                    @Override
                    public void onSuccess(JSONObject data, String msg) {
                        // The field is replaced before the reload, so a tap made before the reload
                        // finishes already sees the new list; the reload then overwrites it with
                        // the server's copy.
                        buildingArray = newArray;
                        getProjectInfo();
                        Toast.makeText(ProjectInfoActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public void more(View view) {
        // Hands only the id to the next screen, which loads its own data from it.
        ProjectInfoMoreActivity.startActivity(this, projectId);
    }

    public void updateProject(View view) {
        // The dotted path reads acl.canUpdate and defaults to false, so without that permission
        // the tap is ignored.
        if (JSONUtil.getBoolean(vm.getViewdata(), "acl.canUpdate", false)) {
            ProjectEditActivity.startActivity(this, projectId);
        }
    }

    public void projectLocation(View view) {
        String name = projectData.getString("name");
        double latitude = projectData.getDoubleValue("latitude");
        double longitude = projectData.getDoubleValue("longitude");
        // fastjson's getDoubleValue returns 0 for an absent key, so a project with no coordinates
        // arrives as (0, 0) and the map is not opened.
        if (latitude == 0 && longitude == 0) {
            return;
        }
        List<MapViewActivity.Location> list = new LinkedList<>();
        // The map screen takes a list, and here it holds just this one project's position.
        list.add(new MapViewActivity.Location(name, latitude, longitude));
        MapViewActivity.startActivity(this, list);
    }
}
