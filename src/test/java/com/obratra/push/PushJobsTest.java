package com.obratra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.entity.ChatMsg;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.AppmsgListActivity;
import com.obratra.im.chat.ChatActivity;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.NewFriendListActivity;
import com.obratra.im.user.SigninActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.server.StandInServer;
import com.valretro.push.PushService;
import com.valretro.push.third.PushReceiverHuawei;
import com.valretro.push.third.PushReceiverXiaomi;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/**
 * The push jobs: the websocket service the main screen starts, the pushes the server sends it, the
 * notifications they make and where a tap on one leads.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Robolectric gives each test its own application, so it is read when the test instance is
     * built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until connect runs; a test may replace it, and whichever is current is destroyed
     * afterwards.
     */
    private ServiceController<PushService> service;

    @After
    public void stopService() {
        // Tests that never connect leave it null, so nothing is destroyed.
        if (service != null) service.destroy();
    }

    /** Runs the push service the main screen started, as Android does, and waits until its socket renewed the session. */
    private void connect() {
        // The session id from sign-in is kept, so a new one proves the socket reached the server
        // and renewed it.
        String sid = UserService.getSid(app);
        service = AppDriver.push();
        AppDriver.waitFor(() -> UserService.getSid(app) != null && !sid.equals(UserService.getSid(app)));
    }

    private Notification notification(String group) {
        // Each push group is the notification's tag and every one uses id 1024, so a newer push in
        // the same group replaces the older notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(group, 1024);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static JSONObject msg(Object... keysAndValues) {
        // Push bodies carry their fields under a "msg" object; the keys and values alternate, as
        // in msg("title", t, "content", c).
        return new JSONObject().fluentPut("msg", AppDriver.json(keysAndValues));
    }

    /**
     * Taps the notification: its intent goes out, and the screen it starts comes back. Robolectric hands it to the
     * manifest's receiver and the one the app registers alike, so the same screen may start twice: one is kept.
     */
    private Intent tap(Notification n) throws Exception {
        // Sending the content intent is what a user's tap does; idling runs the receivers it
        // reaches on the main looper.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return started();
    }

    /** The screens started since the last look: the first is answered, the others are dropped. */
    private Intent started() {
        // Only the first screen counts; clearing the queue drops the duplicate from the second
        // receiver and anything older, so the next call sees only screens started after it.
        Intent it = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return it;
    }

    /** Pushes to the signed-in user and waits for the notification of that group to show the title. */
    private Notification pushed(String route, String group, String title, JSONObject data) throws Exception {
        AppDriver.server().push(UserService.getUid(app), route, data);
        // The title is matched as well, since the group may still hold an earlier notification,
        // for example a feedback arriving in the app-message group.
        AppDriver.waitFor(() -> notification(group) != null && title.equals(title(notification(group))));
        return notification(group);
    }

    /** Waits until the app starts a screen. */
    private Intent awaitStarted() {
        Intent[] it = new Intent[1];
        // Polls started() until a screen appears, keeping the one it found in the array.
        AppDriver.waitFor(() -> (it[0] = started()) != null);
        return it[0];
    }

    @Test
    public void serviceConnectsWithTheSessionAcksPushesAndReconnects() throws Exception {
        AppDriver.main("推送甲");
        StandInServer server = AppDriver.server();
        long uid = UserService.getUid(app);
        connect();
        // The renewed session is one the server accepts.
        assertEquals(uid, AppDriver.api(UserService.getSid(app), "/user/info/v1", new JSONObject().fluentPut("userId", uid))
                .getJSONObject("object").getLongValue("userId"));
        // After connecting, one pending job targets the push service with a minimum latency of 30
        // 000 ms.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(PushService.class.getName(), job.getService().getClassName());
        assertEquals(30_000, job.getMinLatencyMillis());

        server.push(uid, "/push/user/notify", msg("title", "停水通知", "content", "明天上午停水"));
        // An unacked count of zero shows the client acknowledged the push, not merely received it.
        AppDriver.waitFor(() -> notification("/push/user/notify") != null && server.unacked(uid) == 0);
        assertEquals("停水通知", title(notification("/push/user/notify")));

        // The connection drops; a push made meanwhile waits on the server and arrives once the client is back.
        String sid = UserService.getSid(app);
        // Pushes sent while disconnected stay unacked on the server until the client reconnects
        // with a new session, which the changed sid shows.
        server.disconnect(uid);
        server.push(uid, "/push/app/message", msg("title", "新任务", "content", "浇筑三层楼板", "orgId", 7, "count", 1));
        AppDriver.waitFor(() -> notification("/push/app/message") != null && server.unacked(uid) == 0);
        assertNotEquals(sid, UserService.getSid(app));
        assertEquals("新任务", title(notification("/push/app/message")));
    }

    @Test
    public void userMessagesAreStoredNotifiedBadgedAndTheTapOpensTheChat() throws Exception {
        MainActivity main = AppDriver.main("推送乙");
        JSONObject friend = AppDriver.register(AppDriver.newMobile(), "推送丙");
        long uid = UserService.getUid(app), fid = friend.getLongValue("userId");
        // Marks the main screen as running, so a tap opens the target screen directly instead of
        // going through the launcher.
        Device.running(MainActivity.class);
        // A launcher that shows badges.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // A receiver for the badge action is registered so the app has a launcher to send badge
        // counts to.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        connect();

        JSONObject from = new JSONObject().fluentPut("userId", fid).fluentPut("nickName", "推送丙");
        for (String text : new String[]{"明天开会", "带上图纸"}) {
            // Each message gets a distinct id from its text's hash; the count rises from 1 to 2 as
            // the second arrives.
            AppDriver.server().push(uid, "/push/user/message", msg("msgId", text.hashCode(), "createTime", System.currentTimeMillis(),
                    "type", "text", "text", text, "from", from, "sessionType", "mobile", "count", text.equals("明天开会") ? 1 : 2));
        }
        // Waits for both the stored messages and the main screen's unread counter, which update
        // separately.
        AppDriver.waitFor(() -> ChatMsg.getList(uid, fid, ChatMsg.ItemType_FriendMsg, 0, 10).size() == 2
                && "2".equals(((TextView) main.findViewById(R.id.chatMsgCount)).getText().toString()));
        // Friend messages are grouped per sender, so the notification for this friend shows the
        // latest text.
        Notification n = notification("/push/user/message/friend/" + fid);
        assertEquals("推送丙", title(n));
        assertEquals("带上图纸", n.extras.getString(Notification.EXTRA_TEXT));
        List<Intent> badges = shadowOf(app).getBroadcastIntents();
        // Only the last badge broadcast matters: after two messages it carries a count of 2.
        assertEquals(2, badges.stream().filter(it -> it.hasExtra("badge_count")).reduce((a, b) -> b).get().getIntExtra("badge_count", 0));

        Intent chat = tap(n);
        assertEquals(fid, chat.getLongExtra("chatId", 0));
        // Building the chat from the tap's intent shows the friend's name and both stored
        // messages.
        String texts = AppDriver.texts(Robolectric.buildActivity(ChatActivity.class, chat).setup().get());
        assertTrue(texts, texts.contains("推送丙") && texts.contains("明天开会") && texts.contains("带上图纸"));
    }

    @Test
    public void eachPushRouteNotifiesAndItsTapOpensItsScreen() throws Exception {
        AppDriver.main("推送丁");
        Device.running(MainActivity.class);
        connect();

        Intent it = tap(pushed("/push/app/message", "/push/app/message", "新审批",
                msg("appName", "approve", "orgId", 7, "orgName", "一号工地", "orgType", "project", "title", "新审批", "content", "请审批采购单", "count", 3)));
        assertEquals(AppmsgListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(7, it.getLongExtra("orgId", 0));
        assertEquals("一号工地", it.getStringExtra("orgName"));

        // A feedback push shares the app-message group, so it replaces the approval notification
        // while keeping its own org id.
        Notification todo = pushed("/push/app/feedback", "/push/app/message", "新反馈", msg("orgId", 8, "title", "新反馈", "content", "已整改", "count", 4));
        it = tap(todo);
        assertEquals(AppmsgListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(8, it.getLongExtra("orgId", 0));

        Notification n = pushed("/push/user/friend/invite", "/push/user/friend/invite", "推送戊请求添加好友",
                msg("inviterName", "推送戊", "checkInfo", "我是监理"));
        assertEquals("我是监理", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NewFriendListActivity.class.getName(), tap(n).getComponent().getClassName());

        it = tap(pushed("/push/user/notify", "/push/user/notify", "系统维护", msg("title", "系统维护", "content", "今晚十点维护")));
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        // The org's to-do, tapped once the newer notices came, still opens its inbox.
        assertEquals(8, tap(todo).getLongExtra("orgId", 0));
    }

    @Test
    public void aTapWhileTheAppIsClosedGoesThroughTheLauncherToItsScreen() throws Exception {
        AppDriver.main("推送己");
        // Unlike the other tests, the main screen is not marked as running.
        connect();
        // The main screen is not running (Android lists no task), so the tap starts the launcher.
        Intent it = tap(pushed("/push/user/friend/invite", "/push/user/friend/invite", "推送庚请求添加好友",
                msg("inviterName", "推送庚", "checkInfo", "一起做项目")));
        assertEquals(WelcomeActivity.class.getName(), it.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, it).setup().get();
        // The welcome screen passes through one more screen before reaching the friend requests,
        // so next is applied twice.
        assertTrue(AppDriver.next(AppDriver.next(welcome)) instanceof NewFriendListActivity);
    }

    @Test
    public void theSocketEndsTheSessionWhenSignedInElsewhereOrUnknown() throws Exception {
        AppDriver.main("推送辛");
        Device.running(MainActivity.class);
        connect();
        // The same account signs in on another phone.
        AppDriver.server().login(UserService.getUid(app), "test");
        Intent signin = awaitStarted();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertEquals("您的账号在其他移动设备登录请重新登录", signin.getStringExtra("message"));
        // Signing out clears the stored session as well as opening the sign-in screen.
        assertNull(UserService.getSid(app));

        // Another user's session that the server no longer knows: the socket answers sid_not_exist.
        JSONObject user = AppDriver.register(AppDriver.newMobile(), "推送壬");
        AppDriver.signIn(user);
        AppDriver.server().logout(user.getString("newSid"));
        // The fresh service connects with the session the server just forgot, which makes the
        // socket answer sid_not_exist.
        service.destroy();
        service = AppDriver.push();
        assertEquals("登录信息过期请重新登录", awaitStarted().getStringExtra("message"));
        assertNull(UserService.getSid(app));
    }

    @Test
    public void vendorPushHandsOnTheDeviceTokenAndRoutesItsTaps() throws Exception {
        // On a Huawei phone the vendor service hands over a token, which the main screen reports.
        ShadowBuild.setBrand("huawei");
        // The token arrives before sign-in; the main screen then reports it for the signed-in
        // user, as the server's device record shows.
        new PushReceiverHuawei().onToken(app, "hw-token-1", new Bundle());
        AppDriver.main("推送癸");
        long uid = UserService.getUid(app);
        StandInServer server = AppDriver.server();
        AppDriver.waitFor(() -> server.store.first("device",
                d -> d.getLongValue("userId") == uid && "hw-token-1".equals(d.getString("deviceToken"))) != null);
        Device.running(MainActivity.class);

        // A tapped Huawei notification carries its payload as a list of key-value objects.
        Bundle extras = new Bundle();
        // The list's objects are merged into one payload: the route picks the screen and the rest
        // become its extras.
        extras.putString("pushMsg", "[{\"route\":\"/push/app/message\"},{\"orgId\":9,\"orgName\":\"二号工地\"}]");
        new PushReceiverHuawei().onEvent(app, null, extras);
        Intent it = started();
        assertEquals(AppmsgListActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("二号工地", it.getStringExtra("orgName"));

        // A tapped Xiaomi notification carries it as its extras.
        MiPushMessage message = new MiPushMessage();
        message.getExtra().put("route", "/push/user/message");
        // Xiaomi extras are strings, so the user id "42" becomes the chat's long id 42.
        message.getExtra().put("userId", "42");
        message.getExtra().put("name", "推送子");
        new PushReceiverXiaomi().onNotificationMessageClicked(app, message);
        it = started();
        assertEquals(42, it.getLongExtra("chatId", 0));
        assertEquals("推送子", it.getStringExtra("chatName"));
    }
}
