/*
 * Dispatches pushed messages by their route field. Chat messages are first stored as ChatMsg rows.
 * Most routes hand an event object to the inherited broadcast only while MainActivity exists, post
 * a notification whose group string encodes the route and conversation, and may set the launcher
 * badge. Notification taps read the route back and either open the matching screen or, when
 * MainActivity is absent, save the payload under the PushMessage key and open WelcomeActivity.
 * handleStartParams turns a params intent extra into the same screens, and the static cancel
 * methods rebuild the group strings used on receipt.
 */
package com.obratra.app.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.bubble.RenderData;
import com.obratra.im.chat.AppmsgListActivity;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.NewFriendListActivity;
import com.obratra.im.user.WelcomeActivity;
import com.valretro.common.util.ActivityUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.NotifyUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.push.MessageReceiver;
import com.valretro.push.NotificationMessage;

import java.net.URLEncoder;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class ObratraMessageReceiver extends MessageReceiver {
    private static final String tag = ObratraMessageReceiver.class.getSimpleName();

    /**
     * 接收消息
     */
    @Override
    public void onMessageReceive(Context context, JSONObject message) {
        // route selects the branch below, code is read only by the session-login route, and data
        // holds that route's payload.
        String route = message.getString("route");
        String code = message.getString("code");
        JSONObject data = message.getJSONObject("data");

        // A route with no matching case is ignored: nothing is saved, broadcast or notified.
        switch (route) {
            // 接收到会话消息
            case "/push/user/message": {
                JSONObject msgJson = data.getJSONObject("msg");

                // 忽略自己移动端发出的消息
                if (msgJson != null) {
                    long fromId = msgJson.getLongValue("userId");
                    String fromClient = msgJson.getString("sessionType");

                    // Drops echoes: a message whose sender is the signed-in user and whose
                    // sessionType is mobile is neither saved nor notified.
                    if (fromId == UserService.getUid(context) && "mobile".equals(fromClient)) {
                        return;
                    }
                }

                ChatMsg chat = ChatMsg.parse(context, msgJson);
                // The row is stamped with the signed-in user's id before save, and the event below
                // is built from the id read after save.
                chat.userId = UserService.getUid(context);
                chat.save();

                long id = chat.getId();
                EventSystem.ReceiveMsg event = new EventSystem.ReceiveMsg(id, msgJson);
                // Whether MainActivity exists decides both whether the event is broadcast and, in
                // part, whether a notification is needed.
                boolean isLaunched = ActivityUtil.isActivityExists(context, MainActivity.class);

                if (isLaunched) {
                    broadcast(context, event);
                }

                // 主界面未启动 | 主界面已启动，但不是当前会话，才进行通知
                boolean isNotify = !isLaunched;

                if (isLaunched) {
                    boolean isTop = ActivityUtil.isTop(context, ChatActivity.class);
                    boolean isChating = ChatActivity.isChatting(chat.itemId, chat.itemType);

                    // Notification is suppressed only when ChatActivity is on top and already
                    // showing this conversation; for example, with MainActivity running but
                    // ChatActivity not on top, isTop is false and isNotify becomes true.
                    isNotify = !(isTop && isChating);
                }

                // 桌面通知
                if (isNotify) {
                    NotificationMessage notify = new NotificationMessage();
                    notify.group = "/push/user/message";
                    notify.title = chat.nickname;
                    notify.content = RenderData.getMsgSummary(chat);
                    notify.data.put("route", "/push/user/message");

                    // 1: 好友消息, 2: 群消息
                    if (chat.itemType == 1) {
                        // A friend message with itemId 42 gets group /push/user/message/friend/42,
                        // the same string cancelChatMsg(context, 42, false) cancels; the userId
                        // key is what the tap handler checks to open a friend chat.
                        notify.group += "/friend/" + chat.itemId;
                        notify.data.put("userId", chat.itemId);
                        notify.data.put("name", chat.nickname);
                    } else if (chat.itemType == 2) {
                        // Group chats store groupId and the group name instead, so with no userId
                        // the tap handler takes its group branch.
                        notify.group += "/group/" + chat.itemId;
                        notify.data.put("groupId", chat.itemId);
                        notify.data.put("name", chat.groupName);
                    }

                    notification(context, notify);
                }

                // The badge count comes from the event object and is applied even when no
                // notification was posted.
                ShortcutBadger.applyCount(context, event.count);
                break;
            }
            // 接收到系统消息
            case "/push/app/message": {
                // System messages post a notification whether or not MainActivity exists; only the
                // broadcast depends on it.
                EventSystem.ReceiveAppMsg event = new EventSystem.ReceiveAppMsg(data);

                if (ActivityUtil.isActivityExists(context, MainActivity.class)) {
                    broadcast(context, event);
                }

                NotificationMessage notify = new NotificationMessage();
                notify.group = "/push/app/message";
                notify.title = event.title;
                notify.content = event.content;
                notify.data.put("orgId", event.orgId);
                notify.data.put("orgName", event.orgName);
                notify.data.put("route", "/push/app/message");

                notification(context, notify);
                ShortcutBadger.applyCount(context, event.count);
                break;
            }
            // 接收到系统反馈
            case "/push/app/feedback": {
                EventSystem.ReceiveAppFeedback event = new EventSystem.ReceiveAppFeedback(data);

                if (ActivityUtil.isActivityExists(context, MainActivity.class)) {
                    broadcast(context, event);
                }

                NotificationMessage notify = new NotificationMessage();
                // Feedback reuses the /push/app/message group, so cancelAppMsg clears it too,
                // while the route key in data still tells the two apart on tap.
                notify.group = "/push/app/message";
                notify.title = event.title;
                notify.content = event.content;
                notify.data.put("orgId", event.orgId);
                notify.data.put("route", "/push/app/feedback");

                notification(context, notify);
                ShortcutBadger.applyCount(context, event.count);
                break;
            }
            // 新朋友请求
            case "/push/user/friend/invite": {
                EventSystem.FriendInvite event = new EventSystem.FriendInvite(data);

                if (ActivityUtil.isActivityExists(context, MainActivity.class)) {
                    broadcast(context, event);
                }

                NotificationMessage notify = new NotificationMessage();
                notify.group = "/push/user/friend/invite";
                // The title joins the inviter's name with a fixed suffix; unlike the message
                // routes, invites leave the badge unchanged.
                notify.title = event.inviterName + "请求添加好友";
                notify.content = event.checkInfo;
                notify.data.put("route", "/push/user/friend/invite");

                notification(context, notify);
                break;
            }
            // 强制登出
            case "/push/user/loginSomewhere": {
                // The local sign-out happens before deciding how to tell the user.
                UserService.signoutSlient(context);

                EventSystem.ForceSignout event = new EventSystem.ForceSignout();
                boolean isLaunched = ActivityUtil.isActivityExists(context, MainActivity.class);

                if (isLaunched) {
                    broadcast(context, event);
                }

                // A running UI learns of the sign-out only through the broadcast event; a
                // notification is posted only when MainActivity is absent.
                if (!isLaunched) {
                    NotificationMessage notify = new NotificationMessage();
                    notify.group = "/push/user/loginSomewhere";
                    notify.title = "强制登出";
                    notify.content = "您的账号在其他设备登录";
                    notify.data.put("route", "/push/user/loginSomewhere");

                    notification(context, notify);
                }
                break;
            }
            // 更新会话
            case "/account/session/login/v1": {
                // Shares its route with the request that getWebsocketUrl embeds in the socket URL.
                // On success the new sid and profile fields replace the stored user info and
                // listeners get SessionUpdate(true); any other code gives SessionUpdate(false). A
                // missing object sends nothing.
                JSONObject object = data.getJSONObject("object");

                if (object != null) {
                    if ("success".equals(code)) {
                        long uid = object.getLongValue("userId");
                        String sid = object.getString("newSid");
                        String avatar = object.getString("smallHeadUrl");
                        String name = object.getString("nickName");
                        String mobile = object.getString("mobile");

                        UserService.setUserinfo(context, sid, uid, avatar, name, mobile);
                        broadcast(context, new EventSystem.SessionUpdate(true));
                    } else {
                        broadcast(context, new EventSystem.SessionUpdate(false));
                    }
                }

                break;
            }
            // 接收到平台通知
            case "/push/user/notify": {
                // Platform notices only post a notification: nothing is broadcast and the badge is
                // untouched.
                EventSystem.Notify event = new EventSystem.Notify(data);

                NotificationMessage notify = new NotificationMessage();
                notify.group = "/push/user/notify";
                notify.title = event.title;
                notify.content = event.content;
                notify.data.put("route", "/push/user/notify");

                notification(context, notify);
                break;
            }
        }
    }

    /**
     * 点击通知
     */
    @Override
    public void onNoticationClick(Context context, JSONObject message) {
        Log.d(tag, "点击推送通知\n" + JSON.toJSONString(message, true));
        // The keys read on this path are the same ones onMessageReceive puts into notify.data.
        String route = message.getString("route");

        // 主界面已启动
        if (ActivityUtil.isActivityExists(context, MainActivity.class)) {
            int type = -1;

            // The route is first mapped to a type code; unlisted routes, such as the
            // login-elsewhere route, keep -1 and reach the default branch, which only brings
            // MainActivity forward.
            switch (route) {
                case "/push/user/message": type = 0; break;
                case "/push/user/friend/invite": type = 1; break;
                case "/push/app/message": type = 2; break;
                case "/push/app/feedback": type = 3; break;
                case "/push/user/notify": type = 4;
            }

            switch (type) {
                case 0: {
                    // 打开聊天窗口
                    long userId = message.getLongValue("userId");
                    long groupId = message.getLongValue("groupId");
                    String name = message.getString("name");

                    // A positive userId selects the friend chat; any other value falls through to
                    // the group chat opened with groupId.
                    if (userId > 0) {
                        ChatActivity.startFriendActivity(context, userId, name, true, 0);
                    } else {
                        ChatActivity.startGroupActivity(context, groupId, name, true, 0, 0);
                    }

                    break;
                }
                case 1:  // 打开"新的朋友"窗口
                    NewFriendListActivity.startActivity(context, true);
                    break;
                case 2:
                case 3: {
                    // 打开系统通知窗口
                    long orgId = message.getLongValue("orgId");
                    String orgName = message.getString("orgName");
                    AppmsgListActivity.startActivity(context, orgId, orgName, true);
                    break;
                }
                case 4: {
                    Intent intent = new Intent(context, MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the Context given here need not be
                    // an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                }
                default: {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                }
            }
        }
        // 主界面未启动
        else {
            // 保存推送通知
            KeyValueUtil.put("PushMessage", message.toJSONString());

            // 取消所有通知
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification from the app is cleared before the cold start, not only the
            // tapped one.
            nm.cancelAll();

            // 打开启动页
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 获取当前会话 sessionId
     */
    @Override
    public String getSessionId(Context context) {
        return UserService.getSid(context);
    }

    /**
     * 获取 WebSocket 连接地址
     */
    @Override
    public String getWebsocketUrl(Context context) {
        JSONObject param = new JSONObject();
        param.put("oldSid", UserService.getSid(context));

        JSONObject object = new JSONObject();
        object.put("route", "/account/session/login/v1");
        object.put("param", param);

        // The login request travels in the URL path: a JSON object holding the route
        // /account/session/login/v1 and param.oldSid is URL-encoded and appended after a slash to
        // the WebSocket base from Api.getWSApi.
        return Api.getWSApi(context) + "/" + URLEncoder.encode(object.toJSONString());
    }

    /**
     * 会话超时
     */
    @Override
    public void onSessionTimeout(Context context) {
        // Timeout goes out on the default EventBus directly, not through the inherited broadcast
        // used in onMessageReceive.
        EventBus.getDefault().post(new EventSystem.SessionTimeout());
    }

    /**
     * 取消通知
     */
    public static void cancelFriendInvite(Context context) {
        NotifyUtil.cancel(context, "/push/user/friend/invite");
    }

    /**
     * 取消通知
     */
    public static void cancelChatMsg(Context context, long itemId, boolean isGroup) {
        if (isGroup) {
            // These strings must match the groups built in onMessageReceive for the same friend or
            // group id.
            NotifyUtil.cancel(context, "/push/user/message/group/" + itemId);
        } else {
            NotifyUtil.cancel(context, "/push/user/message/friend/" + itemId);
        }
    }

    /**
     * 取消通知
     */
    public static void cancelAppMsg(Context context) {
        NotifyUtil.cancel(context, "/push/app/message");
    }

    /**
     * 处理 Activity 窗口启动参数
     */
    public static void handleStartParams(Activity activity) {
        String params = activity.getIntent().getStringExtra("params");
        Log.d(tag, "接收到启动参数: " + params);

        // Missing or empty params return at once; JSON or routing failures further on are caught
        // and only printed.
        if (StringUtil.isEmpty(params)) return;

        try {
            JSONObject message = JSON.parseObject(params);
            String route = message.getString("route");
            int type = -1;

            // Only four routes are recognized here; any other route leaves type at -1 and opens
            // nothing.
            switch (route) {
                case "/push/user/message": type = 0; break;
                case "/push/user/friend/invite": type = 1; break;
                case "/push/app/message": type = 2; break;
                case "/push/app/feedback": type = 3;
            }

            switch (type) {
                case 0: {
                    // 打开聊天窗口
                    long userId = message.getLongValue("userId");
                    long groupId = message.getLongValue("groupId");
                    String name = message.getString("name");

                    // Unlike the tap handler, friend and group ids are checked separately, and the
                    // screens get false where the tap path passes true.
                    if (userId > 0) {
                        ChatActivity.startFriendActivity(activity, userId, name, false, 0);
                    }

                    if (groupId > 0) {
                        ChatActivity.startGroupActivity(activity, groupId, name, false, 0, 0);
                    }
                    break;
                }
                case 1:  // 打开"新的朋友"窗口
                    NewFriendListActivity.startActivity(activity, false);
                    break;
                case 2:
                case 3: {
                    // 打开系统通知窗口
                    long orgId = message.getLongValue("orgId");
                    String orgName = message.getString("orgName");
                    AppmsgListActivity.startActivity(activity, orgId, orgName, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知图标
     */
    @Override
    public int getNotifyIcon() {
        return R.drawable.icon_notify;
    }
}
