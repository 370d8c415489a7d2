/*
 * Hosts a web app page inside a WebappView within a single Activity. The static openers pick this
 * activity in dev mode or when WebappManager recognises the URL, and otherwise hand the URL to the
 * SPI's openWebPage. onCreate reads the "url" extra and asks WebappViewPool for a view
 * asynchronously; the loading overlay shows until the pool's onFinish callback attaches the view.
 * Broadcasts, resume and back-key events are passed to page JavaScript through evaluateJavascript.
 * File inputs from the page go through selectFile, which keeps the WebView's callback in
 * filePathCallback until onActivityResult (codes 10000 and 20000) or a cancel delivers a result.
 */
package com.webapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.ViewUtil;
import com.umeng.analytics.MobclickAgent;
import com.webapp.R;
import com.webapp.core.BroadcastEvent;
import com.webapp.core.OnWebappViewListener;
import com.webapp.core.WebappContext;
import com.webapp.core.WebappManager;
import com.webapp.core.WebappMetadata;
import com.webapp.core.WebappView;
import com.webapp.core.WebappViewPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class WebappActivity extends CommonBaseActivity {

    // Full class name, used as the log tag for the page statistics messages in onResume and
    // onPause.
    protected final static String tag = WebappActivity.class.getName();

    private String url;
    private WebappView webappView;
    // Cleared on the first onResume, so the page's _onResume hook only runs on later resumes and
    // not on the one that follows onCreate.
    private boolean firstOnResume = true;//第一次打开Activity
    // True while the chooser dialog waits for a choice. The camera and gallery buttons clear it
    // before dismissing, so the dismiss listener cancels the pending callback only when the dialog
    // closes some other way, such as the cancel button or the back key.
    private boolean canCallback = false;//是否可以回调

    /**
     * 打开APP内网页 - 新开任务
     *
     * @param context
     * @param url
     */
    public static void openUrlNewTask(Context context, String url) {
        // Passing true adds FLAG_ACTIVITY_NEW_TASK, which lets a non-activity context such as a
        // service or the application start this activity.
        doOpenUrl(context, url, true);
    }

    /**
     * 打开APP内网页
     *
     * @param activity
     * @param url
     */
    public static void openUrl(Activity activity, String url) {
        doOpenUrl(activity, url, false);
    }

    // In dev mode every URL opens in this activity. Otherwise only URLs for which
    // WebappManager.getWebappInfo returns non-null open here, and all others go to the SPI's
    // openWebPage.
    private static void doOpenUrl(Context context, String url, boolean newTask) {
        if (WebappContext.getWebappSpi().isDev()) {
            startActivity(context, url, newTask);
            return;
        }

        if (WebappManager.getWebappInfo(context, url) != null) {
            startActivity(context, url, newTask);
        } else {
            WebappContext.getWebappSpi().openWebPage(context, url);
        }
    }

    private static void startActivity(Context context, String url, boolean newTask) {
        Intent intent = new Intent(context, WebappActivity.class);
        // onCreate reads this "url" extra back into the url field, and onFinish reads it again.
        intent.putExtra("url", url);
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_webapp_activity);

        //标题栏顶部留出状态栏高度
        LinearLayout linearLayout = getView(R.id.actionbar, LinearLayout.class);
        // The status bar height replaces only the top padding, so the action bar content sits
        // below the status bar while the other paddings stay as they are.
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this, false);
        linearLayout.setPadding(linearLayout.getPaddingLeft(), statusBarHeight, linearLayout.getPaddingRight(), linearLayout.getPaddingBottom());

        // Can be null if the intent has no extra; onResume and onPause check for that before
        // building page names.
        this.url = getIntent().getStringExtra("url");

        this.renderWebappView();
        this.addEventHandler(BroadcastEvent.class, new EventHandler() {
            @Override
            public void onEventPost(Object event) {
                // The broadcast is turned into script on the UI thread, because WebView calls such
                // as evaluateJavascript belong on that thread.
                HandlerUtil.updateUI(WebappActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... params) {
                        // Backslashes are doubled before quotes are escaped so the JSON survives
                        // inside a single-quoted JS literal. For example, {"k":"a'b"} becomes
                        // '{"k":"a\'b"}'. Doing the steps in the other order would double the
                        // backslash that was just added before each quote.
                        String js = "if(window.plus){window.plus.broadcast._onBroadcastReceive('" + ((BroadcastEvent) event).msg.toJSONString().replace("\\", "\\\\").replace("'", "\\'") + "');}";
                        webappView.evaluateJavascript(js, null);
                    }
                });
            }
        });
    }

    /**
     * 原生加载WebView
     */
    private void renderWebappView() {

        if (WebappContext.getWebappSpi().isDev()) {
            // Clearing the pool in dev mode makes each open fetch fresh HTML instead of reusing a
            // cached view.
            WebappViewPool.clearWebviewCache();//清除缓存，以免缓存html页太久
        }

        String url = this.url;
        // The pool reports through the listener: onLoad fills the loading overlay with the
        // metadata name and icon, and onFinish delivers either a ready view or a failure.
        WebappViewPool.getWebview(this, url, new OnWebappViewListener() {
            @Override
            public void onLoad(WebappView webappView) {

                WebappMetadata webappMetadata = WebappContext.getWebappSpi().getWebappMetadata(WebappActivity.this.url);

                View loading = findViewById(R.id.loading);
                if (loading != null) {
                    ((TextView) loading.findViewById(R.id.title)).setText(webappMetadata.name);
                    ((ImageView) loading.findViewById(R.id.icon)).setImageResource(webappMetadata.icon);
                }

                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(WebappView webappView, boolean success) {

                if (success) {

                    // The field is set only on success, so onDestroy, onBackPressed and onResume
                    // find null until then and take their fallback paths.
                    WebappActivity.this.webappView = webappView;
                    webappView.setActivity(WebappActivity.this);

                    String url = WebappActivity.this.getIntent().getStringExtra("url");
                    // The status bar style is applied from the query string before the page is
                    // shown.
                    WebappActivity.this.preActivity(url);

                    webappView.changePage(url);

                    final RelativeLayout contentView = (RelativeLayout) WebappActivity.this.findViewById(R.id.contentView);
                    // Index 0 puts the web view beneath the loading overlay already in
                    // contentView, so the overlay can fade out over the page.
                    contentView.addView(webappView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    //清除Loading界面
                    final View loading = findViewById(R.id.loading);
                    if (loading != null) {
                        // A visible overlay is removed in onAnimationEnd, after the fade; a hidden
                        // one is removed at once.
                        if (loading.getVisibility() == View.VISIBLE) {
                            ViewUtil.fadeOut(loading, new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    contentView.removeView(loading);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } else {
                            contentView.removeView(loading);
                        }
                    }
                } else {
                    // On failure no view is attached and the field stays null, so the back key
                    // simply finishes the activity.
                    Toast.makeText(WebappActivity.this, "加载错误请重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Reads the query string after the first '?'. Each '&' pair with exactly one '=' is kept,
    // without URL decoding, and a later duplicate key overwrites an earlier one. For example,
    // "p.html?statusbarStyle=dark&t=1" yields {statusbarStyle=dark, t=1}, while a pair such as "a"
    // or "a=b=c" is skipped.
    private void preActivity(String url) {
        Map<String, String> params = new HashMap<>();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String[] pairs = urlParts[1].split("&");
            for (int i = 0; i < pairs.length; i++) {
                String[] param = pairs[i].split("=");
                if (param.length == 2) {
                    params.put(param[0], param[1]);
                }
            }
        }

        // Only the exact value "dark" switches the status bar to dark text; a missing key or any
        // other value keeps the default.
        if ("dark".equals(params.get("statusbarStyle"))) {
            ScreenUtil.setStatusFontStyle(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webappView != null) {
            this.webappView.destroy(true);
            // The field is cleared so later lifecycle callbacks and broadcasts see no view.
            this.webappView = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (this.webappView != null) {
            // The page decides whether to stay. The callback gets the script result as a string,
            // and only "true" keeps the activity open; any other result finishes it.
            this.webappView.evaluateJavascript("window.plus.event._onBackPressed();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!"true".equals(value)) {
                        WebappActivity.this.finish();
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.url != null) {
            //去掉#之后的部分，没有#时用完整地址
            String hashPage = this.url.indexOf("#") >= 0 ? this.url.substring(0, this.url.indexOf("#")) : this.url;
            String queryPage = this.url;
            if (queryPage.contains("?")) {
                queryPage = this.url.substring(0, this.url.indexOf("?"));
            }
            String pageName = this.getClass().getName() + "." + hashPage;
            MobclickAgent.onPageStart(pageName);
            Log.d(tag, "页面统计onPageStart:" + pageName);

            String queryPageName = this.getClass().getName() + "." + queryPage;
            MobclickAgent.onPageStart(queryPageName);
            Log.d(tag, "页面统计onPageStart:" + queryPageName);
        }
        MobclickAgent.onResume(this);

        // The flag makes the JS resume hook skip the first resume, which happens right after
        // creation.
        if (firstOnResume) {
            firstOnResume = false;
        } else {
            if (this.webappView != null) {
                this.webappView.evaluateJavascript("if(window.plus){window.plus.event._onResume();}", null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Builds the same two names as onResume, so each onPageStart has a matching onPageEnd.
        if (this.url != null) {
            //去掉#之后的部分，没有#时用完整地址
            String hashPage = this.url.indexOf("#") >= 0 ? this.url.substring(0, this.url.indexOf("#")) : this.url;
            String queryPage = this.url;
            if (queryPage.contains("?")) {
                queryPage = this.url.substring(0, this.url.indexOf("?"));
            }
            String pageName = this.getClass().getName() + "." + hashPage;
            MobclickAgent.onPageEnd(pageName);
            Log.d(tag, "页面统计onPageEnd:" + pageName);

            String queryPageName = this.getClass().getName() + "." + queryPage;
            MobclickAgent.onPageEnd(queryPageName);
            Log.d(tag, "页面统计onPageEnd:" + queryPageName);
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // These request codes match the startActivityForResult calls in selectFile: 10000 for the
        // gallery and 20000 for the camera.
        switch (requestCode) {
            case 10000:
                // The gallery picked an image: it is delivered and the callback cleared.
                // cancelSelectFile afterwards only reports a cancel if nothing was delivered, for
                // example on RESULT_CANCELED or null data.
                if (resultCode == RESULT_OK && data != null) {
                    Uri imgUri = data.getData();
                    if (this.filePathCallback != null) {
                        this.filePathCallback.onReceiveValue(new Uri[]{imgUri});
                        this.filePathCallback = null;
                    }
                }
                cancelSelectFile();
                break;
            // Camera result, started with code 20000. data.getData() is used as the image when
            // present, otherwise the output target given to the camera.
            case 20000:
                if (resultCode == RESULT_OK) {
                    Uri imgUri = data != null && data.getData() != null ? data.getData() : this.cameraUri;
                    if (this.filePathCallback != null) {
                        this.filePathCallback.onReceiveValue(new Uri[]{imgUri});
                        this.filePathCallback = null;
                    }
                }
                cancelSelectFile();
                break;

            default:
                break;
        }
    }

    // The single pending file-chooser callback. selectFile sets it, and it is set to null after a
    // real result is delivered.
    private ValueCallback<Uri[]> filePathCallback;
    // The output target of the latest camera capture, set just before the capture intent starts.
    private Uri cameraUri;

    // Returns true on every path, so the WebView leaves the chooser to this activity. Only the
    // first accept type is checked, and a type without "image" is cancelled at once.
    public boolean selectFile(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        this.filePathCallback = filePathCallback;
        this.canCallback = true;

        String acceptType = fileChooserParams.getAcceptTypes()[0];
        if (!acceptType.contains("image")) {
            cancelSelectFile();
            // The field is cleared after the cancel so a later activity result cannot deliver to
            // this callback again.
            this.filePathCallback = null;
            return true;
        }

        final Dialog dialog = DialogUtil.createBottomDialog(WebappActivity.this, R.layout.lib_webapp_selectimg_dialog, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (WebappActivity.this.canCallback) {
                    cancelSelectFile();
                }
            }
        });
        dialog.getWindow().getDecorView().getRootView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().getDecorView().getRootView().findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canCallback is cleared before dismiss so the dismiss listener does not cancel
                // the callback that the camera result will fill.
                canCallback = false;
                dialog.dismiss();

                // Both camera and storage permissions are requested. If either is refused, the
                // pending callback gets a cancel and a toast is shown.
                WebappActivity.this.needPermissions(new PermissionListener() {
                    @Override
                    public void onPermissionSuccess() {
                        // 存储文件夹
                        File tmpDir = new File(getExternalCacheDir().getAbsolutePath() + "/tmp");
                        if (!tmpDir.exists()) {
                            tmpDir.mkdirs();
                        }
                        // 文件名
                        String tmpFileName = UUID.randomUUID().toString().replace("-", "") + ".tmp";
                        // 路径
                        String tmpFilePath = tmpDir.getAbsolutePath() + "/" + tmpFileName;
                        // 拍照
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File out = new File(tmpFilePath);
                        // 适配<24
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            WebappActivity.this.cameraUri = Uri.fromFile(out);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, WebappActivity.this.cameraUri);
                        } else {
                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(MediaStore.Images.Media.DATA, out.getAbsolutePath());
                            Uri uri = WebappActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            WebappActivity.this.cameraUri = uri;
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        }
                        WebappActivity.this.startActivityForResult(intent, 20000);
                    }

                    @Override
                    public void onPermissionFail() {
                        cancelSelectFile();
                        Toast.makeText(WebappActivity.this, "拍照需要系统相机权限", Toast.LENGTH_SHORT).show();
                    }
                }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        dialog.getWindow().getDecorView().getRootView().findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the camera, canCallback is cleared before dismiss so the gallery result,
                // not the dismiss listener, answers the callback.
                canCallback = false;
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);//选择文件
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 10000);
            }
        });
        dialog.show();
        return true;
    }

    // Sends a single-element placeholder array to the pending callback. It does not clear the
    // field; callers that must not reuse the callback set it to null themselves, as selectFile's
    // non-image branch does.
    private void cancelSelectFile() {
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(new Uri[]{Uri.parse("")});
        }
    }
}
