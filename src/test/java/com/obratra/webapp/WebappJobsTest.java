/*
 * Opens web mini-app pages in WebappActivity and checks the bridge methods a page can call: user
 * info, server requests, cache, clipboard, toasts, dialogs, navigation, orientation, back and
 * swipe-back. open() waits for the activity and runs finishLoads(), which answers each loadUrl
 * with the page fetched through the app's WebViewClient and then reports the page finished. page()
 * then sends a JSON command to the JsBridge registered as PlusNative and returns the script the
 * app evaluated in reply, which data() unpacks. The main looper is idled after each step, so
 * posted UI work and script callbacks run before the asserts.
 */
package com.obratra.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.im.main.MainActivity;
import com.obratra.server.WebappApi;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.JsBridge;
import com.webapp.core.WebappContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Web mini-apps and the generic JS bridge: pages and their version list come from
 * the stand-in server. The test plays the WebView (which loads and runs no page under Robolectric)
 * and the page's script, which calls the bridge object the app adds to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class WebappJobsTest {

    @Test
    public void walletOpensTheServersPageWhichGreetsTheUser() throws Exception {
        MainActivity main = AppDriver.main("钱包用户");
        main.openWallet(null);
        WebappActivity web = open(main);

        // The route sits in the URL's hash, with statusbarStyle as a query on that route.
        assertEquals("http://" + AppDriver.host() + "/obratra-wallet/index.html#/home?statusbarStyle=dark",
                web.getIntent().getStringExtra("url"));
        WebView view = web.findViewById(R.id.webview);
        // Once loaded, the app has the page render its own route by evaluating _renderPage with
        // the part after '#'.
        assertEquals("window._renderPage(\"/home?statusbarStyle=dark\");", shadowOf(view).getLastEvaluatedJavascript());
        // statusbarStyle=dark gives light status bar text
        assertEquals(0, web.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // the page's script greets the user it asks the app for
        JSONObject user = data(page(view, "getUserInfo", new JSONObject(), "window.plus._onUserInfo('${data}')"));
        assertEquals("钱包用户", user.getString("userName"));
    }

    @Test
    public void pageGetsServerRepliesAndItsCacheThroughTheBridge() throws Exception {
        // The same sign-in that names the user gives the page a sid, which the request below sends
        // back to the server.
        WebView view = openPc("网页用户").findViewById(R.id.webview);
        JSONObject user = data(page(view, "getUserInfo", new JSONObject(), "cb('${data}')"));

        // the page posts to the server with the session it was given
        JSONObject protocol = new JSONObject().fluentPut("url", "http://" + AppDriver.host() + "/obratra-server/http/api/user/info/v1")
                .fluentPut("param", new JSONObject().fluentPut("sid", user.getString("sid"))
                        .fluentPut("_json", new JSONObject().fluentPut("userId", user.getLongValue("userId")).toJSONString()));
        page(view, "httpRequest", new JSONObject().fluentPut("requestId", "r1").fluentPut("protocol", protocol.toJSONString()), null);
        // The reply arrives after the bridge call returns, so the test polls until the response
        // script for request id r1 is evaluated.
        AppDriver.waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().startsWith("window.plus.http._onResponse(\"r1\""));
        String reply = shadowOf(view).getLastEvaluatedJavascript();
        // The response JSON is the second argument: the text after the first ", " up to the last
        // ')'. For example, _onResponse("r1", {...}) yields {...}.
        JSONObject response = JSONObject.parseObject(reply.substring(reply.indexOf(", ") + 2, reply.lastIndexOf(')')));
        assertEquals("网页用户", response.getJSONObject("data").getJSONObject("object").getString("nickName"));

        // cache items: kept across pages, a missing one answers empty
        page(view, "setCacheItem", new JSONObject().fluentPut("key", "draft").fluentPut("value", "第一稿 & 2"), null);
        // The value comes back percent-encoded as UTF-8, with the space as %20 and & as %26, so it
        // cannot break the quoted callback.
        assertEquals("cb('%E7%AC%AC%E4%B8%80%E7%A8%BF%20%26%202')", page(view, "getCacheItem", new JSONObject().fluentPut("key", "draft"), "cb('${data}')"));
        // A key never set fills ${data} with the empty string.
        assertEquals("cb('')", page(view, "getCacheItem", new JSONObject().fluentPut("key", "none"), "cb('${data}')"));
    }

    @Test
    public void pagesOutsideTheVersionListGoToTheBrowserAndFailedRequestsReachThePage() throws Exception {
        WebappActivity web = openNews();
        WebView view = web.findViewById(R.id.webview);

        // A URL of a mini-app in the version list opens in a new WebappActivity; the URL below,
        // outside the list, goes to an ACTION_VIEW intent.
        page(view, "open", new JSONObject().fluentPut("url", "http://" + AppDriver.host() + "/obratra-sign/index.html#/home?projectId=3"), null);
        assertEquals(WebappActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        page(view, "open", new JSONObject().fluentPut("url", "http://" + AppDriver.host() + "/other/index.html"), null);
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + AppDriver.host() + "/other/index.html", browser.getDataString());

        // nothing listens there: the page hears of the failure
        JSONObject protocol = new JSONObject().fluentPut("url", "http://127.0.0.1:1/api").fluentPut("param", new JSONObject());
        page(view, "httpRequest", new JSONObject().fluentPut("requestId", "r2").fluentPut("protocol", protocol.toJSONString()), null);
        // The error callback carries the request id first and then a quoted message.
        AppDriver.waitFor(() -> shadowOf(view).getLastEvaluatedJavascript().startsWith("window.plus.http._onError(\"r2\", \""));

        // an app that is not installed
        page(view, "broadcastSystemUrl", new JSONObject().fluentPut("url", "weixin://dl/scan").fluentPut("app", "微信"), null);
        // The toast text is built with the app name passed in the "app" param.
        assertEquals("请安装微信或升级到最新版微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCopiesToastsReloadsAndCloses() throws Exception {
        WebappActivity web = openNews();
        WebView view = web.findViewById(R.id.webview);

        page(view, "copy2Clickboard", new JSONObject().fluentPut("text", "GC-2024"), null);
        // Letters, digits and '-' need no percent-encoding, so the copied text comes back
        // unchanged.
        assertEquals("cb('GC-2024')", page(view, "getClickboard", new JSONObject(), "cb('${data}')"));
        page(view, "toast", new JSONObject().fluentPut("msg", "已复制"), null);
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        // a page that failed to render offers a reload
        page(view, "onRenderFail", new JSONObject(), null);
        // onRenderFail hides the WebView; the reload button shows it again and reloads it exactly
        // once.
        assertEquals(View.GONE, view.getVisibility());
        web.findViewById(R.id.reloadButton).performClick();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, shadowOf(view).getReloadInvocations());

        page(view, "close", new JSONObject(), null);
        assertTrue(web.isFinishing());
    }

    @Test
    public void backAsksThePageFirst() throws Exception {
        WebappActivity web = openNews();
        WebView view = web.findViewById(R.id.webview);

        // Back does not finish at once: the app asks the page through _onBackPressed and waits for
        // the value the script returns.
        web.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.plus.event._onBackPressed();", shadowOf(view).getLastEvaluatedJavascript());
        // "true" means the page handled back, so the activity stays; "null" lets it finish.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(web.isFinishing());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(web.isFinishing());
    }

    @Test
    public void dialogsAnswerThePage() throws Exception {
        WebView view = openNews().findViewById(R.id.webview);

        // The alert's single button takes its label from the button param.
        page(view, "alert", new JSONObject().fluentPut("msg", "已保存").fluentPut("button", "知道了"), null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("知道了", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dismiss script is posted to the main looper, so it is read only after idling.
        assertEquals("window.plus.dialog._onAlertDismiss();", idleAndLastScript(view));

        page(view, "confirm", new JSONObject().fluentPut("msg", "删除?").fluentPut("leftButton", "不").fluentPut("rightButton", "删"), null);
        // The left button is the negative one and reports false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("window.plus.dialog._onConfirmDismiss(false);", idleAndLastScript(view));
        // With no button labels the dialog still has a positive button, and it reports true.
        page(view, "confirm", new JSONObject().fluentPut("msg", "删除?"), null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("window.plus.dialog._onConfirmDismiss(true);", idleAndLastScript(view));

        // input text goes back as a JS string, its quotes escaped
        page(view, "input", new JSONObject().fluentPut("msg", "名称").fluentPut("type", "text"), null);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.find(input.getWindow().getDecorView(), EditText.class, null).setText("3号楼's");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The apostrophe gets a backslash so it cannot end the single-quoted JS string; the Java
        // literal doubles that backslash.
        assertEquals("window.plus.dialog._onInputDismiss('3号楼\\'s')", idleAndLastScript(view));

        page(view, "list", new JSONObject().fluentPut("msg", "类型").fluentPut("options", List.of("钢筋", "水泥")), null);
        // clickOnItem(1) picks the second option, and the index is reported zero-based.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("window.plus.dialog._onListItemSelected(1);", idleAndLastScript(view));

        page(view, "datepicker", new JSONObject().fluentPut("type", "month").fluentPut("format", "yyyy-MM"), null);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is reported as 05; the yyyy-MM format drops
        // the day.
        picker.updateDate(2024, 4, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("window.plus.dialog._onDateSelect('2024-05')", idleAndLastScript(view));
    }

    @Test
    public void pageLocksTurnsAndClosesItsScreen() throws Exception {
        WebappActivity web = openNews();
        WebView view = web.findViewById(R.id.webview);

        // "landscape-primary" maps to SCREEN_ORIENTATION_LANDSCAPE, and "portrait-primary" to
        // SCREEN_ORIENTATION_PORTRAIT.
        page(view, "lock", new JSONObject().fluentPut("orientation", "landscape-primary"), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
        page(view, "lock", new JSONObject().fluentPut("orientation", "portrait-primary"), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, web.getRequestedOrientation());

        // a drag from the middle of the page swipes back only once the page asks for it
        drag(web);
        assertFalse(web.isFinishing());
        // After this call, the same mid-page drag finishes the activity.
        page(view, "setFullscreenSwipeback", new JSONObject(), null);
        drag(web);
        assertTrue(web.isFinishing());
    }

    /* ---------------------------------------------------------------------------------------------
     * The page's and the WebView's parts
     * -------------------------------------------------------------------------------------------*/

    /**
     * A new user's news page, opened as the app opens a page once the start has loaded the version
     * list.
     */
    static WebappActivity openNews() throws Exception {
        // The version list is loaded before the page opens, since pages are opened only after it
        // is loaded.
        AppDriver.signIn(AppDriver.register(AppDriver.newMobile(), "网页用户"));
        WebappContext.loadVersionList(RuntimeEnvironment.getApplication(), false);
        // A bare, set-up Activity is the screen the news page is started from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Webapp.openNews(from, "7");
        return open(from);
    }

    /** A new user's PC sign-in page, opened from the main screen's drawer. */
    static WebappActivity openPc(String nickName) throws Exception {
        MainActivity main = AppDriver.main(nickName);
        main.openPc(null);
        return open(main);
    }

    /** Brings up the WebappActivity that the activity started, once its page has loaded. */
    static WebappActivity open(Activity from) throws Exception {
        // The static list can still hold WebViews from earlier tests, and open() must finish only
        // this page's loads.
        PageWebView.loading.clear();
        WebappActivity web = AppDriver.next(from);
        // Each poll finishes any pending loads, stopping once the activity's layout contains the
        // webview.
        AppDriver.waitFor(() -> {
            finishLoads();
            return web.findViewById(R.id.webview) != null;
        });
        // Work posted when the page finished, such as the _renderPage script, runs here before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /**
     * As a WebView does for each page it was asked to load: fetches it through the client (the page
     * the server served, from the app's cache), then reports it finished.
     */
    static void finishLoads() {
        // The loop goes over a copy because it removes entries from the list; loads started during
        // onPageFinished stay listed for a later call.
        for (WebView view : new ArrayList<>(PageWebView.loading)) {
            PageWebView.loading.remove(view);
            String url = shadowOf(view).getLastLoadedUrl();
            // The client's interceptor serves the page; its body must equal WebappApi.Page, so a
            // page the app did not serve fails here.
            WebResourceResponse page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url));
            try {
                assertEquals(WebappApi.Page, new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Finished is reported only after the fetch, in the order a WebView uses.
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        }
    }

    /** The page's script calling the bridge, PlusNative.execute({method, param, callback}); answers the script run back, if any. */
    static String page(WebView view, String method, JSONObject param, String callback) {
        // The bridge is the object the app added to the WebView under the name PlusNative.
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("PlusNative");
        // The script before the call is kept so page() can tell whether this call evaluated a new
        // one.
        String before = shadowOf(view).getLastEvaluatedJavascript();
        // The callback template goes over verbatim; when it is null, fastjson leaves the key out,
        // since it drops null values by default.
        bridge.execute(new JSONObject().fluentPut("method", method).fluentPut("param", param).fluentPut("callback", callback).toJSONString());
        String after = idleAndLastScript(view);
        // The result is null when nothing new was evaluated, which includes a call that evaluates
        // the same script as the previous one.
        return after == null || after.equals(before) ? null : after;
    }

    static String idleAndLastScript(WebView view) {
        // evaluateJavascript calls posted to the main looper run before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** The data a callback script "name('${data}')" carries. */
    static JSONObject data(String script) {
        // The text between the first and last single quote is URL-decoded and parsed. For example,
        // cb('%7B%7D') yields %7B%7D, which decodes to {} and parses to an empty object.
        return JSONObject.parseObject(Uri.decode(script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\''))));
    }

    static WebResourceRequest request(String url) {
        // A GET request for the main frame, with no redirect, no gesture and no headers, is all
        // shouldInterceptRequest is given here.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A finger dragged from the middle of the page off its right edge, a touch the page lets through to the swipe-back layout. */
    static void drag(WebappActivity activity) {
        View layout = activity.getSwipeBackLayout();
        // The size comes from the laid-out layout.
        int w = layout.getWidth(), h = layout.getHeight();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at the centre and makes ten moves, each a tenth of the width
        // further right and 10 ms apart, then lifts at 110 ms at 1.5 times the width. For a width
        // of 1000, x runs 500, 600, up to 1500.
        layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, h / 2f, 0));
        for (int i = 1; i <= 10; i++) {
            layout.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w / 2f + i * w / 10f, h / 2f, 0));
        }
        layout.onTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, w * 1.5f, h / 2f, 0));
        // Any finish the swipe-back layout posted runs before the caller checks isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
