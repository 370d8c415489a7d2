/*
 * A FrameLayout that inflates a WebView, configures it and sends each request to one of three
 * sources. The exact current webappUrl is served from the downloaded app file, image URLs come
 * from a resource cache filled on first use, and everything else goes to the network. loadWebapp
 * sets webappUrl and a one-shot Callback, downloading first when the version list names the page
 * but its file is missing. The Callback fires once: true when the page finishes, false on a
 * main-frame error or a failed download. Pages reach native code through JsBridge, exposed as
 * PlusNative. Script calls from native go through evaluateJavascript. WebappContext.init must run
 * before a view is built.
 */
package com.webapp.core;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.webapp.R;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.JsBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 用于封装系统接口的方法对外提供接口实现
 */
public class WebappView extends FrameLayout {
    private static final String tag = WebappView.class.getSimpleName();

    /**
     * Assigned in init and set to null by destroy. Of the methods here, only evaluateJavascript
     * and showReload's hide step check for null.
     */
    private WebView webview;

    /**
     * Kept from onShowCustomView until onHideCustomView, so the page's fullscreen view can be told
     * it has been hidden.
     */
    private WebChromeClient.CustomViewCallback fullScreenCallback;
    private FrameLayout fullContainer;

    /**
     * Compared by exact string in shouldInterceptRequest, so only this URL is served from the
     * local app file; isSameOrigin also uses it as its base.
     */
    private String webappUrl;//当前加载页面的webapp地址

    /**
     * One-shot: every path that fires it sets it to null, so each load reports at most once.
     */
    private Callback onFinishListener;//预加载设置监听
    /**
     * Held weakly, so this view does not keep the activity alive.
     */
    private WeakReference<CommonBaseActivity> activityWeakReference;

    public WebappView(Context context) {
        super(context);
        init();
    }

    public WebappView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebappView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init();
    }

    public WebappView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor preview nothing is inflated and webview stays null.
        if (isInEditMode()) return;

        //inflate webview
        View view = LayoutInflater.from(getContext()).inflate(R.layout.lib_webapp_view, null);
        // The layout was inflated with no parent, so the match-parent size is given here.
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webview = (WebView) view.findViewById(R.id.webview);
        fullContainer = (FrameLayout) view.findViewById(R.id.fullContainer);

        //屏蔽长按事件
        webview.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        //滚动条
        setScrollbarStyle(true, ScreenUtil.getStatusBarHeight(getContext(), true) + 48, 0);

        final WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // Pages loaded from file URLs may not read other file URLs, and may not read URLs of any
        // other origin either.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //开启 系统级缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Network images are held back until onPageFinished lifts this, so the HTML renders first.
        settings.setBlockNetworkImage(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCacheEnabled(true);

        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(true);

        //webchrome
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d(tag, "Webapp日志: " + message);
                // The alert text is shown as a toast. Cancelling the result completes the JS
                // alert, so script execution resumes, and returning true tells the WebView no
                // dialog of its own is needed.
                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                // 在使用 JS的 alert()弹出框时必须调用
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtil.log(tag, "Webapp日志: " + consoleMessage.message() + "  " + consoleMessage.sourceId() + " " + consoleMessage.lineNumber());
                // Messages are sent to LogUtil with their source and line; returning true stops
                // the WebView's default console handling.
                return true;
            }

            //进入全屏
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The callback is stored before the swap, then the page is hidden and the
                // fullscreen view is shown in fullContainer.
                fullScreenCallback = callback;
                webview.setVisibility(View.GONE);
                fullContainer.setVisibility(View.VISIBLE);
                fullContainer.addView(view);
                super.onShowCustomView(view, callback);
            }

            //退出全屏
            @Override
            public void onHideCustomView() {
                // The null check covers a hide with no matching show; the callback is cleared so
                // it is never called twice.
                if (fullScreenCallback != null) {
                    fullScreenCallback.onCustomViewHidden();
                    fullScreenCallback = null;
                }
                fullContainer.removeAllViews();
                fullContainer.setVisibility(View.GONE);
                webview.setVisibility(View.VISIBLE);
                super.onHideCustomView();
            }

            //调用文件选择器
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                CommonBaseActivity activity = getActivity();
                // Only a WebappActivity can open a picker. Otherwise true is returned and
                // filePathCallback is never invoked.
                if (activity != null && activity instanceof WebappActivity) {
                    return ((WebappActivity) activity).selectFile(webView, filePathCallback, fileChooserParams);
                }
                return true;//无法调出 返回true
            }
        });

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Favicon navigations are swallowed.
                if (url.contains("favicon.ico")) {
                    return true;
                }
                if (StringUtil.isLink(url)) {
                    if (isSameOrigin(url)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Starting an activity from a context that may not be an Activity
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时取消加载
                try {
                    // Cancelling means a page with a certificate error does not load; any
                    // exception from the handler is ignored.
                    handler.cancel();
                } catch (Exception e) {
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // The WebView calls this off the UI thread, so the blocking resource download
                // below does not stall the UI.
                Log.d(tag, "拦截请求:" + request.getUrl());

                //dev 模式下 直接使用网络
                if (WebappContext.getWebappSpi().isDev())
                    return super.shouldInterceptRequest(webView, request);

                //data: 链接 使用系统默认
                if (request.getUrl().toString().startsWith("data:")) {
                    return super.shouldInterceptRequest(webView, request);
                } else if (request.getUrl().toString().equals(webappUrl)) {
                    //返回文件
                    WebResourceResponse webResourceResponse = WebappManager.loadWebapp(getContext(), request.getUrl());
                    if (webResourceResponse != null) {
                        Log.d(tag, "WebappView已加载本地webapp, WebResourceResponse创建完成");
                        return webResourceResponse;
                    }
                } else {
                    String url = request.getUrl().toString();

                    // Returning null lets the WebView fetch the favicon itself.
                    if (url.contains("favicon.ico")) {
                        return null;
                    }

                    boolean isResouce = false;
                    String[] resourceUrls = new String[]{".png", ".jpg", ".gif", ".jpeg"};
                    for (String resourceUrl : resourceUrls) {
                        if (url.indexOf(resourceUrl) >= 0) {
                            isResouce = true;
                            break;
                        }
                    }
                    File resourceFile;
                    if (isResouce) {
                        //加载图片等文件 当在白名单列表内时
                        resourceFile = WebappCache.getResourceFile(getContext(), url);
                        if (!resourceFile.exists()) {
                            //未下载 下载 并存储 返回
                            Log.d(tag, "下载资源:" + url);
                            try {
                                // The download is synchronous. On failure the partial file is
                                // removed, so the exists check below does not serve it.
                                DownloadUtil.downloadFile(url, resourceFile.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                                resourceFile.delete();
                            }
                        }
                        // Checked again, so a file that was already cached and one that was just
                        // downloaded are both served. When neither exists the request goes to the
                        // network.
                        if (resourceFile.exists()) {
                            try {
                                //返回文件
                                return new WebResourceResponse("image/png", "utf-8", new FileInputStream(resourceFile));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //不加载图片 直接从网络加载
                        Log.d(tag, "webview加载资源:" + url);
                    }
                }

                return super.shouldInterceptRequest(webView, request);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // html加载完成之后，安卓端开启图片资源加载
                settings.setBlockNetworkImage(false);

                //预加载回调
                if (onFinishListener != null) {
                    onFinishListener.callback(WebappView.this, true);
                    onFinishListener = null;
                    Log.d(tag, "webappview预加载成功");
                }
            }

            //网络错误
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d(tag, "Webapp错误日志: " + error.getDescription().toString());
                // Errors on subresources such as images or scripts are logged but do not mark the
                // load as failed.
                if (request.isForMainFrame()) {
                    //预加载回调
                    if (onFinishListener != null) {
                        onFinishListener.callback(WebappView.this, false);
                        onFinishListener = null;
                        Log.d(tag, "webappview预加载失败");
                    }
                }
            }
        });

        //与js交互接口注册
        webview.addJavascriptInterface(new JsBridge(this), "PlusNative");
        // In dev mode the cache is cleared each time a view is created, so edited pages are
        // fetched again.
        if (WebappContext.getWebappSpi().isDev())
            webview.clearCache(true);
    }

    public WebView getWebView() {
        return this.webview;
    }

    private boolean isSameOrigin(String url) {
        if (webappUrl == null) return false;
        Uri base = Uri.parse(webappUrl);
        Uri target = Uri.parse(url);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort()
                && String.valueOf(base.getScheme()).equalsIgnoreCase(String.valueOf(target.getScheme()));
    }

    /**
     * webview destroy flow
     */
    public void destroy(boolean gc) {
        // The bridge and child views are removed before the WebView is destroyed. Call destroy
        // last, because most other methods here use webview without checking for null.
        webview.removeJavascriptInterface("PlusNative");
        webview.removeAllViews();
        webview.destroy();

        webview = null;
        // System.gc only requests a collection; it does not force one.
        if (gc) System.gc();//是否立即调用回收垃圾
        Log.d(tag, "销毁WebappView");
    }

    /**
     * 根据url改变显示的页面
     *
     * @param webappUrl
     */
    public void changePage(String webappUrl) {
        this.webappUrl = webappUrl;
        String pageName = this.webappUrl.split("#")[1];
        //调用renderPage方法 页面名以字符串字面量传入
        evaluateJavascript("window._renderPage(" + JSON.toJSONString(pageName) + ");", null);
    }

    /**
     * 加载webapp 已缓存时直接加载 否则先下载最新版
     *
     * @param webappUrl
     */
    public void loadWebapp(final String webappUrl, Callback onFinishListener) {
        Log.d(tag, "WebappView开始加载" + webappUrl);
        // The listener and URL are set before any load starts, so the request interceptor and the
        // page callbacks see them.
        this.onFinishListener = onFinishListener;
        this.webappUrl = webappUrl;
        WebappManager.WebAppInfo webAppInfo = WebappManager.getWebappInfo(getContext(), webappUrl);
        // With no version entry the page loads from the network, and the Callback still fires from
        // onPageFinished or onReceivedError.
        if (webAppInfo == null) {
            //本地没有本页面 直接加载网络页面
            webview.loadUrl(webappUrl);
            return;
        }

        if (WebappManager.isCached(getContext(), webAppInfo)) {
            //已缓存直接加载
            Log.d(tag, webappUrl + "本地已经存在");
            // loadUrl is given the remote URL, but shouldInterceptRequest returns the local file
            // because the URL equals webappUrl.
            webview.loadUrl(webappUrl);
        } else {
            Log.d(tag, webappUrl + "开始下载最新版");
            // After a successful download the page loads normally. After a failure the page is not
            // loaded at all; only the Callback reports false.
            WebappManager.downloadWebapp(getContext(), webAppInfo, new DownloadUtil.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {
                    Log.d(tag, webappUrl + "开始下载完成");
                    //加载当前页面
                    webview.loadUrl(webappUrl);
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFailed(int errorCode, String msg) {
                    //预加载回调
                    if (WebappView.this.onFinishListener != null) {
                        WebappView.this.onFinishListener.callback(WebappView.this, false);
                        WebappView.this.onFinishListener = null;
                        Log.d(tag, "webappview预加载失败");
                    }
                }
            });
        }


    }

    public void evaluateJavascript(final String js, final ValueCallback<String> resultCallback) {
        // The script is run through HandlerUtil.updateUI and skipped if destroy has cleared
        // webview by then.
        HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
            @Override
            public void updateUI(Object... objects) {
                if (webview != null) {
                    webview.evaluateJavascript(js, resultCallback);
                }
            }
        });
    }

    /**
     * Puts a full-size reload layout over the page and hides the WebView. Its button reloads the
     * page, removes the overlay and shows the WebView again. The status bar font is changed only
     * when an activity is set.
     */
    public void showReload() {
        if (getActivity() != null) {
            ScreenUtil.setStatusFontStyle(getActivity(), false);
        }

        // getReloadLayout must return at least two ids: the layout at index 0 and its button at
        // index 1. The activity passed in may be null.
        int[] reloadLayouts = WebappContext.getWebappSpi().getReloadLayout(getActivity());
        final int reloadLayoutId = reloadLayouts[0], reloadButtonId = reloadLayouts[1];
        //显示布局 点击按钮隐藏该布局
        final View view = LayoutInflater.from(getContext()).inflate(reloadLayoutId, null);
        view.findViewById(reloadButtonId).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
                removeView(view);
                webview.setVisibility(View.VISIBLE);
            }
        });
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        if (webview != null) webview.setVisibility(View.GONE);
    }

    /**
     * Null when setActivity was never called or the activity has been collected.
     */
    public CommonBaseActivity getActivity() {
        if (activityWeakReference != null) {
            return activityWeakReference.get();
        } else {
            return null;
        }
    }

    public void setActivity(CommonBaseActivity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Disabling only hides the vertical scrollbar. Enabling shows it, and on newer systems
     * replaces the thumb through reflection: it reaches View's private mScrollCache, then its
     * scrollBar, then setVerticalThumbDrawable. If any step fails, for example when mScrollCache
     * is still null, the error is printed and the default thumb stays.
     */
    public void setScrollbarStyle(boolean enable, int top, int bottom) {
        if (enable) {
            webview.setVerticalScrollBarEnabled(true);
            if (!MobileUtil.isOldOSVersion()) {
                try {
                    //通过反射替换滚动条滑块样式
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setShape(GradientDrawable.RECTANGLE);
                    drawable.setColor(Color.parseColor("#55555555"));
                    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable});
                    // The top and bottom insets and the 4 dp width are given in dp and converted
                    // to pixels, so the thumb stays clear of the bars above and below.
                    layerDrawable.setLayerInsetTop(0, PixUtil.dip2px(getContext(), top));
                    layerDrawable.setLayerInsetBottom(0, PixUtil.dip2px(getContext(), bottom));
                    layerDrawable.setLayerWidth(0, PixUtil.dip2px(getContext(), 4.0F));
                    Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
                    scrollCacheField.setAccessible(true);
                    Object scrollCache = scrollCacheField.get(webview);
                    Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
                    scrollBarField.setAccessible(true);
                    Object scrollBar = scrollBarField.get(scrollCache);
                    Method setVerticalThumbDrawable = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
                    setVerticalThumbDrawable.setAccessible(true);
                    setVerticalThumbDrawable.invoke(scrollBar, layerDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            webview.setVerticalScrollBarEnabled(false);
        }
    }
}
