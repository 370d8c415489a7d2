/*
 * Application start-up: initializes the database, push, analytics, sharing and the web-app
 * runtime, installs the shared request handler and registers the app's custom views with the
 * juicer view manager. Activity lifecycle callbacks count started activities to tell when the
 * whole app moves between foreground and background. Each transition sets a static flag, posts a
 * RunningStatusChange event on the default EventBus and adjusts the web-app view cache.
 */
package com.obratra.app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.activeandroid.ActiveAndroid;
import com.obratra.R;
import com.obratra.app.broadcast.EventSystem;
import com.obratra.app.jview.JArrangeView;
import com.obratra.app.jview.JAttachEditView;
import com.obratra.app.jview.JAttachView;
import com.obratra.app.jview.JAudioEditView;
import com.obratra.app.jview.JAudioTextView;
import com.obratra.app.jview.JAudioView;
import com.obratra.app.jview.JCoverView;
import com.obratra.app.jview.JDateView;
import com.obratra.app.jview.JEmojiconTextView;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.app.jview.JFeedbackSummaryView;
import com.obratra.app.jview.JFeedbackView;
import com.obratra.app.jview.JLabelDateTextView;
import com.obratra.app.jview.JLabelEditView;
import com.obratra.app.jview.JLabelEditView2;
import com.obratra.app.jview.JLabelTextView;
import com.obratra.app.jview.JListAudioTextView;
import com.obratra.app.jview.JPrivacyEditView;
import com.obratra.app.jview.JSelectPeopleEditView;
import com.obratra.app.jview.JSelectView;
import com.obratra.app.jview.JSelectView2;
import com.obratra.show.JListVideoView;
import com.obratra.webapp.ObratraPlusNative;
import com.obratra.webapp.Webapp;
import com.valretro.common.socket.RestfulHandler;
import com.valretro.common.util.MobileUtil;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.push.PushClient;
import com.umeng.analytics.MobclickAgent;
import com.webapp.bridge.PlusNative;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappMetadata;
import com.webapp.core.WebappSpi;
import com.webapp.core.WebappViewPool;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ObraTraApplication extends MultiDexApplication {

    public static final int AppStatus_Normal = 1;
    public static int AppStatus = -1;
    private static final String tag = ObraTraApplication.class.getSimpleName();
    /**
     * Starts true, so the app counts as background until the first activity starts; volatile lets
     * other threads see each change.
     */
    private static volatile boolean isBackgroundRunning = true; //当前程序正在后台
    /**
     * Started minus stopped activities; only the 0 to 1 and 1 to 0 transitions matter.
     */
    private int mFinalCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        final Context applicationContext = getApplicationContext();
        ActiveAndroid.initialize(getApplicationContext());

        PushClient.registerPush(this, ObratraMessageReceiver.class, "YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY");

        // Analytics and share setup run on a separate thread, so onCreate does not wait for them
        // and they may not be ready when the first activity starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                builder.detectFileUriExposure();
                // Analytics, including uncaught-exception reporting, is started only outside the
                // dev profile.
                if (!Profile.isDev(applicationContext)) {
                    MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(applicationContext, "YOUR_UMENG_APP_KEY", "global");
                    MobclickAgent.startWithConfigure(config);
                    MobclickAgent.setCatchUncaughtExceptions(true);
                    MobclickAgent.openActivityDurationTrack(false);
                }

                // A failure here is caught and printed; an uncaught exception on this thread would
                // otherwise crash the process.
                try {
                    ShareSDK.initSDK(applicationContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The SPI gives the web-app runtime its package URL, metadata, dev flag, native bridge,
        // browser opener and reload layout.
        WebappContext.init(applicationContext, new WebappSpi() {

            @Override
            public String getVersionPackageUrl(Context context) {
                return Webapp.getWebappPackageUrl(context);
            }

            @Override
            public WebappMetadata getWebappMetadata(String param) {
                // Every call builds new metadata with the app icon and a fixed name; param is
                // ignored.
                WebappMetadata cp = new WebappMetadata();
                cp.icon = R.drawable.icon;
                cp.name = "工程派小程序";
                return cp;
            }

            @Override
            public boolean isDev() {
                // Reads the profile on each call rather than caching it.
                return Profile.isDev(applicationContext);
            }

            @Override
            public PlusNative getPlusNative() {
                return new ObratraPlusNative();
            }

            @Override
            public void openWebPage(Context context, String url) {
                MobileUtil.openBrowser(context, url);
            }

            @Override
            public int[] getReloadLayout(Context context) {
                // Pair of a layout resource and the id of the reload button inside it.
                return new int[]{R.layout.webapp_reload, R.id.reloadButton};
            }
        });
        registerActivityLifecycle();
        RestfulHandler.setHandler(new RequestHandlerImpl());

        registerJview();
    }

    public static boolean isBackgroundRunning() {
        return isBackgroundRunning;
    }

    private void registerActivityLifecycle() {
        this.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: launching B from A starts B before A stops, so the count goes 1, 2, 1
                // and no transition fires; stopping the last activity brings it to 0.
                mFinalCount++;
                //如果mFinalCount ==1，说明是从后台到前台
                if (mFinalCount == 1) {
                    //说明从后台回到了前台
                    Log.d(tag, "从后台回到前台");
                    isBackgroundRunning = false;
                    // Subscribers receive false here, meaning the app is now in the foreground.
                    EventBus.getDefault().post(new EventSystem.RunningStatusChange(false));
                    WebappViewPool.initSecondLevelCache(activity);
                    // On each return to the foreground the web-app second-level cache is rebuilt
                    // and the version package is refreshed.
                    WebappContext.refreshVersionPackage(activity);
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                //如果mFinalCount ==0，说明是前台到后台
                mFinalCount--;
                if (mFinalCount == 0) {
                    //说明从前台回到了后台
                    Log.d(tag, "退到后台");
                    isBackgroundRunning = true;
                    EventBus.getDefault().post(new EventSystem.RunningStatusChange(true));
                    // Going to the background drops the second-level cache that the foreground
                    // transition creates.
                    WebappViewPool.clearSecondLevelCache(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void registerJview() {
        // Only classes listed here are handed to JuicerViewManager; a custom view left off the
        // list is not registered.
        List<Class<? extends com.valretro.juicer.core.JuicerView>> classList = new LinkedList<>();
        classList.add(JArrangeView.class);
        classList.add(JAttachEditView.class);
        classList.add(JAttachView.class);
        classList.add(JAudioEditView.class);
        classList.add(JAudioView.class);
        classList.add(JAudioTextView.class);
        classList.add(JCoverView.class);
        classList.add(JDateView.class);
        classList.add(JEmojiconTextView.class);
        classList.add(JFeedbackEditView.class);
        classList.add(JFeedbackSummaryView.class);
        classList.add(JFeedbackView.class);
        classList.add(JLabelDateTextView.class);
        classList.add(JLabelEditView.class);
        classList.add(JLabelEditView2.class);
        classList.add(JLabelTextView.class);
        classList.add(JListAudioTextView.class);
        classList.add(JPrivacyEditView.class);
        classList.add(JSelectPeopleEditView.class);
        classList.add(JSelectView.class);
        classList.add(JSelectView2.class);
        classList.add(JListVideoView.class);

        JuicerViewManager.registJView(R.styleable.class, classList);
    }

}
