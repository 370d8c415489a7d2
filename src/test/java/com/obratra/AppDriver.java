package com.obratra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obratra.im.main.MainActivity;
import com.obratra.im.user.WelcomeActivity;
import com.obratra.app.util.UserService;
import com.obratra.server.StandInServer;
import com.valretro.common.util.MetaUtil;
import com.valretro.push.PushService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as Android would under Robolectric: the stand-in server on the address the manifest's
 * `server` setting names, the launcher activity, and each activity the app starts in turn.
 */
public class AppDriver {

    private static StandInServer server;
    private static long mobiles = 13800000000L;
    private static final Map<Activity, Object[]> callers = new WeakHashMap<>();
    /** The activities brought up since the last launch: an earlier test's stop hearing the app's events. */
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    /** The stand-in server, started once on the port of the app's `server` setting. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            String address = MetaUtil.getMeta(RuntimeEnvironment.getApplication(), "server");
            server = StandInServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        }
        return server;
    }

    /** Grants what a user grants when asked, then starts the launcher activity. */
    public static Activity launch() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        for (ActivityController<?> controller : activities) {
            if (EventBus.getDefault().isRegistered(controller.get())) EventBus.getDefault().unregister(controller.get());
        }
        activities.clear();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return up(Robolectric.buildActivity(WelcomeActivity.class, launcher));
    }

    /** A mobile number no other test uses. */
    public static synchronized String newMobile() {
        return String.valueOf(++mobiles);
    }

    /** The stand-in server's address, host:port. */
    public static String host() throws Exception {
        return "127.0.0.1:" + server().port();
    }

    /** The URL at which the stand-in server serves the file it keeps under the key. */
    public static String url(String key) throws Exception {
        return StandInServer.url(host(), key);
    }

    /** A request's json made of keys and values, in turn. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    /** Posts to the stand-in server's api as the app does; answers the reply's data, or fails on another code. */
    public static JSONObject api(String sid, String path, JSONObject json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + host() + "/obratra-server/http/api" + path).openConnection();
        http.setDoOutput(true);
        String form = "_json=" + URLEncoder.encode(json.toJSONString(), "UTF-8")
                + (sid == null ? "" : "&sid=" + URLEncoder.encode(sid, "UTF-8"));
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            JSONObject reply = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!"success".equals(reply.getString("code"))) throw new AssertionError(path + ": " + reply);
            return reply.getJSONObject("data");
        }
    }

    /** Registers a user with the stand-in server through its sign-in api; answers {newSid, userId, nickName, mobile, ...}. */
    public static JSONObject register(String mobile, String nickName) throws Exception {
        api(null, "/code/login/v1", new JSONObject().fluentPut("account", mobile));
        JSONObject user = api(null, "/account/registerAndLogin/v1", new JSONObject().fluentPut("account", mobile)
                .fluentPut("checkCode", server().lastCode(mobile)).fluentPut("clientType", "test")).getJSONObject("object");
        String sid = user.getString("newSid");
        user = api(sid, "/user/info/update/v1", new JSONObject().fluentPut("nickName", nickName).fluentPut("sex", "1"))
                .getJSONObject("object");
        user.put("newSid", sid);
        return user;
    }

    /**
     * A new user signed in on this device: the session is stored as the app stores a renewed one, then the
     * launcher runs through the intro pages to the main screen.
     */
    public static MainActivity main(String nickName) throws Exception {
        signIn(register(newMobile(), nickName));
        Activity welcome = launch();
        Activity flash = next(welcome);
        ((ViewPager) flash.findViewById(R.id.pager)).setCurrentItem(2);
        flash.findViewById(R.id.start).performClick();
        return next(welcome);
    }

    /** The user ({newSid, userId, ...}) signed in on this device from now on, the session stored as the app stores a renewed one. */
    public static void signIn(JSONObject user) {
        UserService.setUserinfo(RuntimeEnvironment.getApplication(), user.getString("newSid"), user.getLongValue("userId"),
                user.getString("smallHeadUrl"), user.getString("nickName"), user.getString("mobile"));
    }

    /** Runs the push service the main screen started, as Android does: its websocket brings the server's pushes. Destroy it when done. */
    public static ServiceController<PushService> push() {
        return Robolectric.buildService(PushService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, letting background work and the server answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one, and brings that one up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        shadowOf(from).getNextStartedActivity();
        Intent intent = started[0].intent;
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = up(Robolectric.buildActivity(cls, intent));
        callers.put(activity, new Object[]{from, started[0].requestCode});
        return activity;
    }

    private static <T extends Activity> T up(ActivityController<T> controller) {
        activities.add(controller);
        return controller.setup().get();
    }

    /** The activity as Android makes it anew when the device turns: the old one is destroyed, a new one restored. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turn(T activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                Object[] caller = callers.remove(activity);
                T turned = (T) controller.recreate().get();
                if (caller != null) callers.put(turned, caller);
                shadowOf(Looper.getMainLooper()).idle();
                return turned;
            }
        }
        throw new AssertionError("not brought up here: " + activity);
    }

    /** Hands the result that an activity set, once it finished, back to the one that started it. */
    public static void returnResult(Activity started) {
        Object[] caller = callers.remove(started);
        shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1], shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the activity's screen. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    /** Waits until the activity's screen shows the text. */
    public static void shows(Activity activity, String text) {
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in:\n" + texts(activity));
        }
    }

    /** Waits for the toast, then forgets it, so that the next wait sees only a new one. */
    public static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Picks the item of the list dialog now shown. */
    public static void choose(String item) {
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i].toString())) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + List.of(items));
    }

    /** Confirms the dialog now shown, typing the text first into its input (unless null). */
    public static void confirm(String input) {
        AlertDialog dialog = dialog();
        if (input != null) find(dialog.getWindow().getDecorView(), EditText.class, null).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first view of the type (showing the text, unless null) in the tree, depth first; else null. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
