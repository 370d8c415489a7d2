/*
 * End-to-end tests of the account flows, each driving real activities under Robolectric against
 * the shared StandInServer through AppDriver. A test either walks the first launch itself or
 * starts from AppDriver.main, then checks three sides: what the screen shows, what intents the app
 * started, and what the server stored. Because the server and its store live for the whole run,
 * every test signs up a fresh mobile and finds its own records by user id or mobile; settings a
 * test puts on the server are taken back in finally blocks so later tests do not see them.
 */
package com.obratra.account;

import static com.obratra.AppDriver.api;
import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.host;
import static com.obratra.AppDriver.launch;
import static com.obratra.AppDriver.main;
import static com.obratra.AppDriver.newMobile;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.push;
import static com.obratra.AppDriver.register;
import static com.obratra.AppDriver.server;
import static com.obratra.AppDriver.signIn;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.url;
import static com.obratra.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.comp.ImageCoperActivity;
import com.obratra.app.util.UserService;
import com.obratra.im.main.MainActivity;
import com.obratra.im.setting.AboutActivity;
import com.obratra.im.setting.AutoRunActivity;
import com.obratra.im.setting.ClearCacheActivity;
import com.obratra.im.setting.NightActivity;
import com.obratra.im.setting.SettingActivity;
import com.obratra.im.user.FeedbackActivity;
import com.obratra.im.user.ProfileActivity;
import com.obratra.im.user.SigninActivity;
import com.obratra.im.user.UserGuideActivity;
import com.obratra.im.user.UserInfoCompleteActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.news.NewsActivity;
import com.obratra.show.ShowActivity;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.VersionUtil;
import com.valretro.push.PushService;
import com.webapp.activity.WebappActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The account jobs from the start: intro pages, sign-in by SMS code, profile completion, the session,
 * sign-out, update, guide, main screen, discover panel, drawer links, settings, feedback, my profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** The intro pages, sign-up with the code the server issued, a completed profile on the main screen. */
    @Test
    public void newUserSignsUpCompletesProfileAndLandsOnMain() throws Exception {
        // Served before launch, because the image chooser queries the media provider when it
        // opens; the crop check below relies on the 40x30 size.
        gallery(40, 30);
        // No session is stored in this test, so the intro pages hand on to sign-in.
        SigninActivity signin = next(intro(launch()));
        String mobile = newMobile();
        // A null code signs in with the code the server issued; the mobile is new, so profile
        // completion follows.
        signin(signin, mobile, null);
        UserInfoCompleteActivity complete = next(signin);

        // Opens the image chooser; pickAndCrop then selects the gallery picture and confirms the
        // crop.
        complete.changeHead(null);
        pickAndCrop(complete);
        // String.valueOf turns a missing toast into "null", so the comparison keeps waiting
        // instead of failing.
        waitFor(() -> "上传成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ((EditText) ((ViewGroup) complete.findViewById(R.id.form)).getChildAt(0)).setText("老王");
        // The nickname went into the form's first child; item 0 of the sex dialog is what the
        // server then stores as "1".
        complete.changeSex(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // next waits for the screen that submit opens.
        complete.submit(null);
        MainActivity main = next(complete);

        // The drawer fills from the server's reply, so it is waited for rather than read at once.
        waitFor(() -> "老王".equals(text(main, R.id.drawer_nickName)));
        assertEquals(mobile, text(main, R.id.drawer_mobile));
        // The store is searched by mobile, since the app never hands this test the new user's id.
        JSONObject me = server().store.first("user", u -> mobile.equals(u.getString("mobile")));
        assertEquals("1", me.getString("sex"));
        byte[] head = server().file(me.getString("headFileId"));
        Bitmap square = BitmapFactory.decodeByteArray(head, 0, head.length); // 40x30 cropped to its middle
        // Side 30 is the shorter side of the 40x30 picture.
        assertEquals(30, square.getWidth());
        assertEquals(30, square.getHeight());
        // The app's head URL must point at the file id the server stored.
        assertTrue(UserService.getHead(main).endsWith("/obratra-server/file/" + me.getString("headFileId")));
    }

    /** Sign-up's rules: no mobile, a wrong code (the server's message), then a completed account goes straight to main. */
    @Test
    public void signInChecksMobileAndCodeAndSkipsCompletionForKnownUsers() throws Exception {
        SigninActivity signin = next(intro(launch()));
        // The privacy link is a browser intent; waitForStart pops it and answers the intent.
        signin.privacy(null);
        assertEquals("http://www.vendor.example/policy.html", waitForStart(signin).getDataString());
        // With the account field still empty, asking for a code only shows a toast.
        signin.sendcode(null);
        waitFor(() -> "请输入手机号码".equals(ShadowToast.getTextOfLatestToast()));

        String mobile = newMobile();
        // Signed up through the api with a nickname, so this mobile already has a completed
        // profile.
        register(mobile, "老张");
        // The wrong code goes first; the helper still answers the code the server issued, for the
        // retry.
        String code = signin(signin, mobile, "000000");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // peek leaves the record untouched: a failed sign-in must start no screen.
        assertNull(shadowOf(signin).peekNextStartedActivity());

        ((EditText) signin.findViewById(R.id.checkCode)).setText(code);
        // The retry reuses the code issued before the failed try, so the server must still accept
        // it.
        signin.signin(null);
        // A completed account skips UserInfoCompleteActivity and lands on MainActivity.
        MainActivity main = next(signin);
        waitFor(() -> "老张".equals(text(main, R.id.drawer_nickName)));
    }

    /** The push connection renews the session; signing in on another device signs this one out. */
    @Test
    public void sessionIsRenewedAndEndsWhenSignedInElsewhere() throws Exception {
        MainActivity main = main("小李");
        // Set before the push service starts, so the app sees its task with the main screen on top
        // while the push flow runs.
        Device.running(MainActivity.class);
        String sid = UserService.getSid(main);
        ServiceController<PushService> push = push();
        try {
            // The first sid is kept aside; the wait ends once the push connection has stored a
            // different one.
            waitFor(() -> !sid.equals(UserService.getSid(main)));
            // The renewed sid must map to the same user on the server.
            assertEquals(UserService.getUid(main), server().uidOf(UserService.getSid(main)));

            // A second sign-in of this user with client type "test" ends this device's session.
            server().login(UserService.getUid(main), "test");
            SigninActivity signin = next(main);
            assertEquals("您的账号在其他移动设备登录请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The stored session is gone by the time sign-in is up.
            assertNull(UserService.getSid(signin));
        } finally {
            // Destroyed in finally, so its connection never outlives a failed assertion.
            push.destroy();
        }
    }

    /** The session's timeouts: an ended session leads to sign-in, told by the websocket or by an api reply. */
    @Test
    public void endedSessionLeadsToSignIn() throws Exception {
        MainActivity main = main("小周");
        // Ended on the server only; the app still holds the sid.
        server().logout(UserService.getSid(main));
        main.openProfile(null);
        // The inner next is the profile screen, whose api reply about the ended session starts
        // sign-in.
        SigninActivity signin = next(next(main));
        assertEquals("登录信息过期请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(UserService.getSid(signin));

        // A second user covers the other path, where the push connection reports the ended
        // session.
        JSONObject user = register(newMobile(), "小吴");
        signIn(user);
        // The intro was already seen in this test, so launch goes straight to the main screen.
        MainActivity again = next(launch());
        Device.running(MainActivity.class);
        // Ended before push() so the connection meets a session that is already over.
        server().logout(user.getString("newSid"));
        ServiceController<PushService> push = push();
        try {
            // Waits for the app to open sign-in from the main screen.
            next(again);
            assertEquals("登录信息过期请重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            push.destroy();
        }
    }

    /** Sign-out from the settings ends the session; the next start opens sign-in without the intro. */
    @Test
    public void signOutReturnsToSignIn() throws Exception {
        MainActivity main = main("小赵");
        String sid = UserService.getSid(main);
        main.openSetting(null);
        SettingActivity setting = next(main);
        setting.signout(null);
        // null: the sign-out dialog is only confirmed, nothing is typed.
        confirm(null);
        next(setting);
        assertNull(UserService.getSid(main));
        // An ended sid maps to user id 0 on the server.
        assertEquals(0, server().uidOf(sid));
        // The intro was already seen, so with no session the launcher goes straight to sign-in.
        assertTrue(next(launch()) instanceof SigninActivity);
    }

    /** A forced update offered by the server is downloaded and handed to the installer; then none is left. */
    @Test
    public void updateIsDownloadedAndInstalled() throws Exception {
        byte[] apk = "the new package".getBytes();
        // One version above the installed one, forced, with that note and package bytes.
        server().setUpdate(VersionUtil.getVersionCode(RuntimeEnvironment.getApplication()) + 1, true, "修复若干问题", apk);
        MainActivity main;
        try {
            main = main("小孙");
            Dialog dialog = waitForDialog(R.id.updateInfo);
            assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.updateInfo)).getText().toString());
            // A forced update hides the cancel button.
            assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
            dialog.findViewById(R.id.update).performClick();
            Intent install = waitForStart(main);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file the installer intent points at must hold exactly the bytes the server
            // offered.
            assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        } finally {
            // Version 0 leaves no update on the server, even when an assertion above fails.
            server().setUpdate(0, false, null, new byte[0]);
        }
        main.openSetting(null);
        ((SettingActivity) next(main)).about(null);
        // Read through main because the record of started activities is shared by the app's
        // activities.
        AboutActivity about = next(main);
        // The version name follows the app name after one space.
        assertEquals(about.getString(R.string.app_name) + " 3.1.4", text(about, R.id.versionName));
        about.update(null);
        waitFor(() -> "已经是最新版".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The company guide makes a sample company and walks through; then the guide is off and the home pop-up shows. */
    @Test
    public void guideMakesSampleCompanyAndWalksThrough() throws Exception {
        MainActivity main = main("小钱");
        // The first-run dialog holding R.id.company is waited for, and that view is clicked to
        // start the guide.
        waitForDialog(R.id.company).findViewById(R.id.company).performClick();
        UserGuideActivity guide = next(main);
        // Clicks the next-step text until an alert appears, at most 20 times.
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) clickText(guide, "下一步");
        assertEquals("是否打开使用手册?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining the manual ends the guide.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(guide::isFinishing);
        long uid = UserService.getUid(main);
        // The sample company is found by its owner, this test's user.
        JSONObject company = server().store.first("company", c -> c.getLongValue("ownerId") == uid);
        assertEquals("示例公司", company.getString("name"));
        // The guide setting is read straight from the api with this user's sid.
        assertEquals("off", api(UserService.getSid(main), "/config/info/v1", new JSONObject())
                .getJSONObject("object").getString("guide"));

        // With the guide off, the next start shows the home pop-up the server is given; its image opens a web app.
        server().putFile("popup.png", new byte[]{1, 2, 3});
        // The pop-up image is served by the test server, while the click URL names another host.
        server().config.put("dialogActivity", new JSONObject().fluentPut("url", url("popup.png"))
                .fluentPut("clickUrl", "https://c.sitehub.example/obratra/index.html#/act"));
        try {
            // A fresh launch reads the config again; with the guide off it shows the pop-up.
            MainActivity again = next(launch());
            waitForDialog(R.id.image).findViewById(R.id.image).performClick();
            // The web app opens at the click URL's path on the test server's own address.
            assertEquals(site() + "/obratra/index.html#/act", webapp(again));
        } finally {
            // Removed in finally so no later launch in the run shows this pop-up.
            server().config.remove("dialogActivity");
        }
    }

    /** The two tabs, the badges the server counts, the device report; with notifications off, a prompt before the guide. */
    @Test
    public void mainScreenShowsTabsBadgesAndReportsDevice() throws Exception {
        // Set before main() so the app's first check already finds notifications off.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        MainActivity main = main("小吴");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("开启推送通知才能第一时间接收消息， 是否立即前往打开通知?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Confirming the prompt opens the system's notification settings for the app.
        confirm(null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, waitForStart(main).getAction());
        // After the prompt, no shown dialog holds the company guide's button yet.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.company) != null));

        long uid = UserService.getUid(main);
        // Each counter answers its number only for this user and 0 for anyone else.
        server().counter("msgCount", id -> id == uid ? 3 : 0);
        server().counter("appCount", id -> id == uid ? 120 : 0);
        server().counter("contactCount", id -> id == uid ? 1 : 0);
        // Called directly to fetch the counts now.
        main.getCountMsg();
        waitFor(() -> "3".equals(text(main, R.id.chatMsgCount)));
        // The server counts 120, and the badge is expected to read 99.
        assertEquals("99", text(main, R.id.appMsgCount));
        assertEquals("1", text(main, R.id.drawrContactMsgCount));

        ViewPager pager = main.findViewById(R.id.pager);
        // The app tab moves the pager to page 1 and selects its label, not the chat label.
        main.findViewById(R.id.tab_app).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_app_txt).isSelected());
        assertFalse(main.findViewById(R.id.tab_chat_txt).isSelected());

        // The device record the app reported at start, found by user id.
        JSONObject device = server().store.first("device", d -> d.getLongValue("userId") == uid);
        assertEquals("android", device.getString("clientType"));
        assertEquals("108", device.getString("version"));
        // Two numbers joined by x, such as 720x1280.
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
    }

    /** The discover panel lists the server's providers; a native app and a web app open. */
    @Test
    public void discoverPanelOpensItsApps() throws Exception {
        MainActivity main = main("小郑");
        // Waits until the provider list is cached under this key, so the panel has items to show.
        waitFor(() -> KeyValueUtil.getString("main_module_provider_third", null) != null);
        main.openBottomDialog(null);
        // The panel fills asynchronously; one label is waited for, then another is checked.
        waitFor(() -> texts(main).contains("工程问答"));
        assertTrue(texts(main).contains("工程秀"));

        // The search starts at the fragment container, where the panel's items live.
        clickText(main.getFragmentContainer(), "工程头条");
        assertEquals(NewsActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        clickText(main.getFragmentContainer(), "工程秀");
        assertEquals(ShowActivity.class.getName(), waitForStart(main).getComponent().getClassName());
        clickText(main.getFragmentContainer(), "工程问答");
        // This item opens a web app on the test server's address.
        assertEquals(site() + "/obratra-ask/index.html#/home", webapp(main));
    }

    /** The drawer's links: help in the browser, wallet and PC version as web apps, share through ShareSDK. */
    @Test
    public void drawerLinksOpenTheirPages() throws Exception {
        MainActivity main = main("小冯");
        main.openHelp(null);
        // Help is a browser intent with that page as its data.
        assertEquals("http://www.product.example/tutorial/index.html", waitForStart(main).getDataString());
        main.openWallet(null);
        assertEquals(site() + "/obratra-wallet/index.html#/home?statusbarStyle=dark", webapp(main));
        main.openPc(null);
        assertEquals(site() + "/obratra/index.html#/signin_pc", webapp(main));
        // Promotion asks first; confirm accepts.
        main.openPromotion(null);
        confirm(null);
        assertEquals(site() + "/obratra/index.html#/promotion?statusbarStyle=dark", webapp(main));

        main.openShare(null);
        // Item 1 of the share dialog; the share is checked only through the first line logged
        // under the library's tag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("WechatMoments <- 工程派 http://www.product.example", ShadowLog.getLogsForTag("ShareSDK").get(0).msg);
    }

    /** Notifications, the auto-run hint, clearing the cache, night mode. */
    @Test
    public void settingsWork() throws Exception {
        MainActivity main = main("小陈");
        main.openSetting(null);
        SettingActivity setting = next(main);
        // Notification settings open as a system intent.
        setting.msgNotify(null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, waitForStart(setting).getAction());
        // The auto-run hint shows until the auto-run page's help has been opened once.
        assertEquals(View.VISIBLE, setting.findViewById(R.id.autoRunNotify).getVisibility());
        setting.autorun(null);
        AutoRunActivity autorun = next(setting);
        autorun.openHelp(null);
        // Here the help shows a toast instead of opening a page.
        assertEquals("对不起，您的手机太过小众，我们会继续整理", ShadowToast.getTextOfLatestToast());
        // Settings are opened again to see that the hint is gone.
        main.openSetting(null);
        setting = next(main);
        assertEquals(View.GONE, setting.findViewById(R.id.autoRunNotify).getVisibility());

        // 2048 bytes under files/app/img should count as image cache and show as 2K.
        File img = new File(setting.getFilesDir(), "app/img/a.png");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), new byte[2048]);
        setting.clearCache(null);
        ClearCacheActivity clear = next(setting);
        waitFor(() -> "2K".equals(text(clear, R.id.imageSize)));
        clickText(clear, "全部清理");
        // The clear-all button asks first; confirm accepts.
        confirm(null);
        // Both the toast and a total of 0B are awaited together, since they may arrive in
        // different passes.
        waitFor(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()) && "0B".equals(text(clear, R.id.size)));
        assertFalse(img.exists());

        main.openNight(null);
        NightActivity night = next(main);
        // The mode view is found by its tag "always".
        night.setMode(night.getWindow().getDecorView().findViewWithTag("always"));
        assertTrue(NightActivity.isNightMode());
        // Turning night mode on restarts the app from WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), waitForStart(night).getComponent().getClassName());
    }

    /** Feedback is stored by the server with its text and author. */
    @Test
    public void feedbackIsSent() throws Exception {
        MainActivity main = main("小褚");
        main.openFeedback(null);
        FeedbackActivity feedback = next(main);
        ((EditText) ((ViewGroup) feedback.findViewById(R.id.form)).getChildAt(0)).setText("希望增加夜间提醒");
        // The text was typed into the form's first child.
        feedback.submit(null);
        waitFor(() -> "反馈成功, 非常感谢您的宝贵意见!".equals(ShadowToast.getTextOfLatestToast()));
        long uid = UserService.getUid(main);
        // The server keeps feedback under "suggest", looked up by this user's id.
        assertEquals("希望增加夜间提醒", server().store.first("suggest", s -> s.getLongValue("userId") == uid).getString("content"));
    }

    /** My profile shows the user; a new nickname and sex are saved and reach the main screen. */
    @Test
    public void profileShowsAndChangesTheUser() throws Exception {
        MainActivity main = main("小卫");
        main.openProfile(null);
        ProfileActivity profile = next(main);
        // Profile fields fill from the server, so the nickname is waited for.
        waitFor(() -> "小卫".equals(text(profile, R.id.nickname)));
        assertEquals("男", text(profile, R.id.sex));
        assertEquals(UserService.getMobile(main), text(profile, R.id.mobile));

        profile.changeNickname(null);
        // confirm types the new nickname into the dialog's input.
        confirm("卫东");
        profile.changeSex(null);
        // Item 1 is stored as sex "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "卫东".equals(text(profile, R.id.nickname)) && "女".equals(text(profile, R.id.sex)));
        // The new nickname must also reach the main screen's drawer.
        waitFor(() -> "卫东".equals(text(main, R.id.drawer_nickName)));
        JSONObject me = server().store.get("user", UserService.getUid(main));
        assertEquals("0", me.getString("sex"));

        // A 20x20 picture this time, already square.
        gallery(20, 20);
        profile.changeHead(null);
        pickAndCrop(profile);
        // Both the stored file id and the app's head URL are awaited, since either may come later.
        waitFor(() -> me.getString("headFileId") != null && UserService.getHead(main) != null);
        assertTrue(UserService.getHead(main).endsWith("/obratra-server/file/" + me.getString("headFileId")));
    }

    /* ---------------------------------------------------------------------------------------------
     * Helpers
     * -------------------------------------------------------------------------------------------*/

    /** Swipes the intro pages to the last and taps start (shown there only); answers the screen they came from. */
    private static Activity intro(Activity welcome) throws Exception {
        Activity flash = next(welcome);
        // Start is gone on the first page, so tapping it works only after moving to the last.
        assertEquals(View.GONE, flash.findViewById(R.id.start).getVisibility());
        ((ViewPager) flash.findViewById(R.id.pager)).setCurrentItem(2);
        flash.findViewById(R.id.start).performClick();
        // Answers welcome, not the intro screen, so the caller's next finds what the intro
        // started.
        return welcome;
    }

    /** Asks for a code for the mobile and signs in with it, or with the given code; answers the code issued. */
    private static String signin(SigninActivity signin, String mobile, String code) throws Exception {
        ((EditText) signin.findViewById(R.id.account)).setText(mobile);
        signin.sendcode(null);
        // The countdown showing 60 is taken as the sign the code was issued before lastCode is
        // read.
        waitFor(() -> "60".equals(text(signin, R.id.seconds)));
        String issued = server().lastCode(mobile);
        ((EditText) signin.findViewById(R.id.checkCode)).setText(code == null ? issued : code);
        // Answers the issued code even when another was typed, so a caller can retry with it.
        signin.signin(null);
        return issued;
    }

    /** Picks the gallery's picture in the image chooser the activity opened, and crops it. */
    private static void pickAndCrop(Activity from) throws Exception {
        GridView grid = next(from).findViewById(R.id.grid);
        // Two cells: the camera's and the one gallery picture.
        waitFor(() -> grid.getCount() == 2);
        grid.performItemClick(null, 1, 1); // the picture, after the camera cell
        ((ImageCoperActivity) next(from)).ok(null);
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView on this activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    private static void clickText(Object root, String text) {
        // Accepts an activity, searched from its decor view, or any view.
        View view = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        List<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT also matches views whose text only contains the string; the first
        // found is used.
        view.findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        View target = found.get(0);
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        // The climb stops at the first view with a click listener, or at the root if none has one.
        target.performClick();
        // Runs the click's posted work before returning.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity to start another one; answers its intent. */
    private static Intent waitForStart(Activity from) {
        // Peek first, so the wait does not consume the start.
        waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // Pops both of Robolectric's lists so they stay in step, and answers the plain intent.
        shadowOf(from).getNextStartedActivityForResult();
        return shadowOf(from).getNextStartedActivity();
    }

    /** The URL of the web app the activity opened. */
    private static String webapp(Activity from) {
        Intent intent = waitForStart(from);
        // Fails unless the start is the web app activity.
        assertEquals(WebappActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    /** The address the app's web apps are served from: the stand-in server's. */
    private static String site() throws Exception {
        // Web apps are expected on the same host and port as the api.
        return "http://" + host();
    }

    /** Waits for a dialog that holds the view to show. */
    private static Dialog waitForDialog(int id) {
        Dialog[] found = new Dialog[1];
        // found[0] is set for every dialog tried; anyMatch stops at the first match, so it ends as
        // that dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> (found[0] = d).isShowing() && d.findViewById(id) != null));
        return found[0];
    }

    /** The phone's gallery (MediaStore's images): one picture of that size. */
    private static void gallery(int width, int height) throws Exception {
        // Written to the app's files directory as a real PNG so the chooser and cropper can decode
        // it.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The chooser's projection: data, name, date, type, size, id.
        Device.Provider.serve("media", null, new Object[]{picture.getPath(), picture.getName(), 1L, "image/png", picture.length(), 1L});
    }
}
