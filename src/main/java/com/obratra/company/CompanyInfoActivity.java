/*
 * Shows one company's profile and the actions around it. Each onResume re-requests the company
 * info, adjusts a few company fields for display, builds a view model over the whole response, and
 * stores the acl flag that gates the edit screen. Both the QR-code forward and the friend invite
 * post to the company-card message endpoint, then save a local copy of the sent message. The
 * forward always saves a broadcast record. The invite saves a broadcast record for several
 * recipients and a chat message for one. The social invite asks the server for an invite and
 * passes its text and link to the share helper. Creating a group reloads the page.
 */
package com.obratra.company;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;

import java.util.LinkedList;
import java.util.List;

/**
 * 公司信息主页
 */
public class CompanyInfoActivity extends BaseActivity {

    private long companyId;
    /**
     * False until a load returns acl.canUpdate as true. While false, updateCompany ignores taps.
     */
    private boolean canUpdate = false;

    /**
     * Null until the first company loads. Its nullness decides whether the spinner shows and what
     * onCached answers.
     */
    private ViewModel vm;
    /**
     * The company object from the latest load. companyLocation reads its name and coordinates.
     */
    private JSONObject companyData;
    /**
     * Replaced with the response's "user" object on each successful load.
     */
    private JSONObject userData;

    public static void startActivity(Context context, long companyId) {
        Intent intent = new Intent(context, CompanyInfoActivity.class);
        intent.putExtra("companyId", companyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.company_info);

        // Read once here. Each onResume reload then uses this id.
        companyId = getIntent().getLongExtra("companyId", 0);
    }

    /**
     * Reloading on every resume means changes made in the edit screen appear when the user
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 获取公司详情
        getCompanyInfo();
    }

    public void getCompanyInfo() {
        final LoadingLayout loadingLayout = getView(R.id.loading, LoadingLayout.class);
        // The spinner shows only before the first load. Later reloads keep the current content
        // visible.
        if (vm == null) {
            loadingLayout.showLoading();
        }

        JSONObject params = new JSONObject();
        params.put("companyId", companyId);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/company/info/v1", params, config, new Response() {
            @Override
            public boolean onCached(JSONObject response) {
                return vm == null;
            }

            @Override
            public void onSuccess(JSONObject response, String msg) {
                JSONObject companyData = response.getJSONObject("company");

                // 公司可能已经被删除
                if (companyData != null) {
                    CompanyInfoActivity.this.companyData = companyData;
                    // A display flag for the layout. It is true only when locationSnapshotUrl is
                    // non-empty, so a missing URL or "" gives false.
                    companyData.put("hasLocationSnapshot", !StringUtil.isEmpty(companyData.getString("locationSnapshotUrl")));
                    // Rewrites type as category plus type, for example category "C" and type "T"
                    // become "C-T". qrcode later passes this combined value.
                    companyData.put("type", companyData.getString("category") + "-" + companyData.getString("type"));
                    userData = response.getJSONObject("user");
                    JSONObject acl = response.getJSONObject("acl");
                    // getBooleanValue gives false when canUpdate is absent from acl, so editing
                    // stays off.
                    canUpdate = acl.getBooleanValue("canUpdate");
                    // The model wraps the whole response, not just the company. qrcode therefore
                    // reads through getJSONObject("company"). Each reload replaces it.
                    vm = new ViewModel(loadingLayout, response);
                    loadingLayout.hideLoading();
                } else {
                    // No company in the response is treated as deleted. The user sees a toast and
                    // the screen closes.
                    Toast.makeText(CompanyInfoActivity.this, "公司已经被创建人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        });
    }

    public void more(View view) {
        CompanyInfoMoreActivity.startActivity(this, companyId);
    }

    // 修改公司
    public void updateCompany(View view) {
        // Opens the edit screen only when the last load granted canUpdate. Otherwise the tap does
        // nothing.
        if (canUpdate) {
            CompanyEditActivity.startActivity(this, companyId);
        }
    }

    public void qrcode(View view) {
        // Takes the logo, name and combined "category-type" string from the current view model.
        QRCodeActivity.startActivity(this,
                Constants.getCompanyCardQRcode(companyId),
                vm.getViewdata().getJSONObject("company").getString("logoUrl"),
                vm.getViewdata().getJSONObject("company").getString("name"),
                vm.getViewdata().getJSONObject("company").getString("type"),
                "扫一扫加入公司", new QRCodeActivity.Listener() {
                    @Override
                    public void onShareAction() {
                        ForwardActivity.startActivity(CompanyInfoActivity.this, null, new ForwardActivity.Listener() {
                            @Override
                            public void onSelected(final JSONArray toArray) {
                                // 发送公司名片消息
                                JSONObject companySendReq = new JSONObject();
                                // Sends this company as the card to every target the forward
                                // picker returned.
                                companySendReq.put("cardId", companyId);
                                companySendReq.put("toArray", toArray);
                                RequestConfig config = new RequestConfig();
                                config.mask = true;
                                Http.request(CompanyInfoActivity.this, "/message/sendCompanyCard/v1", companySendReq, config, new Response() {
                                    @Override
                                    public void onSuccess(JSONObject response, String msg) {
                                        // Card details and the send time are taken from the first
                                        // message in msgArray only.
                                        JSONObject companyMsg = response.getJSONArray("msgArray").getJSONObject(0);
                                        JSONObject companyCard = companyMsg.getJSONObject("companyCard");
                                        BroadcastMsg chatMsgEntity = new BroadcastMsg();
                                        chatMsgEntity.userId = UserService.getUid(CompanyInfoActivity.this);
                                        chatMsgEntity.toArrayJson = toArray.toJSONString();
                                        chatMsgEntity.msgType = 10;
                                        chatMsgEntity.time = companyMsg.getLongValue("createTime");
                                        chatMsgEntity.companyId = companyCard.getLongValue("companyId");
                                        chatMsgEntity.companyLogo = companyCard.getString("smallLogoUrl");
                                        chatMsgEntity.companyName = companyCard.getString("name");
                                        chatMsgEntity.companyType = companyCard.getString("type");
                                        // The forward path always stores a broadcast record,
                                        // whatever the number of targets.
                                        chatMsgEntity.save();
                                        Toast.makeText(CompanyInfoActivity.this, "转发成功", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    public void companyLocation(View view) {
        String name = companyData.getString("name");
        double latitude = companyData.getDoubleValue("latitude");
        double longitude = companyData.getDoubleValue("longitude");
        // getDoubleValue gives 0 for missing coordinates. A company at 0,0 therefore opens no map,
        // and at least one non-zero coordinate is needed.
        if (latitude != 0 || longitude != 0) {
            List<MapViewActivity.Location> locationList = new LinkedList<>();
            locationList.add(new MapViewActivity.Location(name, latitude, longitude));
            MapViewActivity.startActivity(this, locationList);
        }
    }

    // 邀请好友
    public void inviteFriend(View view) {
        // Builds the target list from the chosen people as one-to-one entries, with group set to
        // false.
        SelectPeopleActivity.startActivity(this, false, new SelectPeopleActivity.Listener() {
            @Override
            public void onSelected(List<SelectPeopleActivity.PeopleItem> selected) {
                JSONArray toArray = new JSONArray();
                for (SelectPeopleActivity.PeopleItem peopleItem: selected) {
                    JSONObject to = new JSONObject();
                    to.put("group", false);
                    to.put("name", peopleItem.name);
                    to.put("toId", peopleItem.userId);
                    toArray.add(to);
                }

                // 发送公司名片
                JSONObject companySendReq = new JSONObject();
                companySendReq.put("cardId", companyId);
                companySendReq.put("toArray", toArray);
                RequestConfig config = new RequestConfig();
                config.mask = true;
                Http.request(CompanyInfoActivity.this, "/message/sendCompanyCard/v1", companySendReq, config, new Response() {
                    @Override
                    public void onSuccess(JSONObject response, String msg) {
                        JSONObject companyMsg = response.getJSONArray("msgArray").getJSONObject(0);
                        JSONObject companyCard = companyMsg.getJSONObject("companyCard");

                        // 群发的
                        if (toArray.size() > 1) {
                            BroadcastMsg chatMsgEntity = new BroadcastMsg();
                            chatMsgEntity.userId = UserService.getUid(CompanyInfoActivity.this);
                            chatMsgEntity.toArrayJson = toArray.toJSONString();
                            chatMsgEntity.msgType = 10;
                            chatMsgEntity.companyId = companyCard.getLongValue("companyId");
                            chatMsgEntity.companyName = companyCard.getString("name");
                            chatMsgEntity.companyLogo = companyCard.getString("smallLogoUrl");
                            chatMsgEntity.companyType = companyCard.getString("type");
                            chatMsgEntity.time = companyMsg.getLongValue("createTime");
                            chatMsgEntity.save();
                        }
                        // 一对一的
                        else {
                            JSONObject toPeople = companyMsg.getJSONObject("to");
                            long fromId = UserService.getUid(CompanyInfoActivity.this);
                            // The recipient id comes from the locally built toArray. The nick name
                            // and head URL come from the response's "to" object.
                            long toId = toArray.getJSONObject(0).getLongValue("toId");
                            String toNickName = toPeople.getString("nickName");
                            String toSmallHeadUrl = toPeople.getString("smallHeadUrl");
                            ChatMsg msgEntity = ChatMsg.createMsg(fromId, toId, ChatMsg.ItemType_FriendMsg, ChatMsg.MsgType_Company);
                            msgEntity.companyId = companyCard.getLongValue("companyId");
                            msgEntity.companyName = companyCard.getString("name");
                            msgEntity.companyLogo = companyCard.getString("smallLogoUrl");
                            msgEntity.companyType = companyCard.getString("type");
                            // The message is saved as sent, after the server has already
                            // accepted it.
                            msgEntity.sendStatus = ChatMsg.SendStatus_Success;
                            msgEntity.time = companyMsg.getLongValue("createTime");
                            msgEntity.save();
                        }

                        Toast.makeText(CompanyInfoActivity.this, "成功发送邀请等待对方确认加入", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // 社交媒体邀请
    public void inviteSocial(View view) {
        // Asks the server to create an invite for this company. The share link is built from the
        // returned inviteId.
        JSONObject createInviteReq = new JSONObject();
        createInviteReq.put("companyId", companyId);
        RequestConfig config = new RequestConfig();
        config.mask = true;
        Http.request(this, "/company/invite/add/v1", createInviteReq, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                JSONObject invite = response.getJSONObject("invite");
                // When the response has no invite, nothing is shared and the user sees no message.
                if (invite != null) {
                    // 分享
                    String title = invite.getString("title");
                    String content = invite.getString("content");
                    String link = Constants.getCompanyInviteUrl(invite.getLongValue("inviteId"));
                    ShareUtil.share(CompanyInfoActivity.this, title, content, link);
                }
            }
        });
    }

    /**
     * Requests a company group chat, then reloads the info so the page shows the new group.
     */
    public void createGroup(View view) {
        JSONObject createCompanyGroupReq = new JSONObject();
        createCompanyGroupReq.put("companyId", companyId);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.mask = true;
        Http.request(this,"/company/group/add/v1", createCompanyGroupReq, requestConfig, new Response() {
            @Override
            public void onSuccess(JSONObject response, String msg) {
                Toast.makeText(CompanyInfoActivity.this, "公司群创建成功", Toast.LENGTH_SHORT).show();
                // vm is already set here, so this reload skips the loading spinner.
                getCompanyInfo();
            }
        });
    }
}
