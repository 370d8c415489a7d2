/*
 * Sends form-encoded POST requests through shared async HTTP clients and routes each JSON reply by
 * its code field. request either answers at once from RequestConfig.testData, or attaches an
 * optional cached md5 so the server can reply "unmodifyed", and then posts through the http or
 * https client. The anonymous response handler can show a loading dialog and hands success,
 * failure and cancel to handleSuccess, handleFail and handleCanceled. Those methods close the
 * dialog and dispatch to the caller's Response or to the global RestfulHandler. Callbacks are
 * dropped once the Activity has been garbage collected, because it is held only weakly.
 */
package com.valretro.common.socket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valretro.common.R;
import com.valretro.common.util.LogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

public class RestfulHttp {

    private static final String tag = RestfulHttp.class.getName();
    public final static AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Separate client for https URLs; in this library constructor, false keeps the standard SSL
     * socket factory, and 80 and 443 are the http and https ports.
     */
    public final static AsyncHttpClient httpsClient = new AsyncHttpClient(false, 80, 443);

    static {
        // Zero retries and a 10,000 ms timeout mean a stalled request fails once after ten seconds
        // and reaches onFailure instead of being resent.
        httpClient.setMaxRetriesAndTimeout(0, 10000);
        httpsClient.setMaxRetriesAndTimeout(0, 10000);
    }

    /**
     * Uses a fresh RequestConfig, so there is no dialog, cache, test data or care routing.
     */
    public static void request(Activity activity, final String url, final Map<String, String> parmas, final Response response) {
        request(activity, url, parmas, new RequestConfig(), response);
    }

    public static void request(Activity activity, final String url, final Map<String, String> parmas, RequestConfig requestConfig, final Response response) {
        final RequestConfig cfg = requestConfig;

        //模拟数据
        if (cfg.testData != null) {
            // A missing "code" leaves this null, and switching on a null String throws a
            // NullPointerException.
            String code = cfg.testData.getString("code");
            JSONObject data = cfg.testData.getJSONObject("data");
            // Test data bypasses the network, dialog, cache and RestfulHandler. Every code reaches
            // onSuccess, and "unmodifyed" does so only if onCached returns true; response must be
            // non-null on this path.
            switch (code) {
                case "success": {
                    response.onSuccess(data, code);
                    break;
                }
                case "unmodifyed": {
                    if (response.onCached(data)) {
                        response.onSuccess(data, code);
                    }
                    break;
                }
                default: {
                    response.onSuccess(data, code);
                    break;
                }
            }
            return;
        }

        // Only this weak reference reaches the async callbacks, so a finished Activity can be
        // collected and its late callbacks are ignored.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        if (cfg.cache) {
            // The key combines only url, sid and _json, so requests that differ only in other
            // parameters share one cache entry.
            JSONObject cacheKeyJson = new JSONObject();
            cacheKeyJson.put("url", url);
            cacheKeyJson.put("sid", parmas.get("sid"));
            cacheKeyJson.put("_json", parmas.get("_json"));
            String cacheKey = cacheKeyJson.toJSONString();
            Cache cache = Cache.get(activity, cacheKey);
            if (cache == null) {
                // With no stored entry, the md5 sent is a random UUID with its dashes removed (32
                // hex characters), and the entry's data stays null until a success reply fills it.
                cache = new Cache();
                cache.key = cacheKey;
                cache.md5 = UUID.randomUUID().toString().replace("-", "");
            }
            cfg.cacheData = cache;
            // Writes into the caller's map, so parmas must be modifiable and still holds md5 after
            // the call.
            parmas.put("md5", cache.md5);
        }

        // The handler captures url, parmas, cfg and response, and each of its callbacks first
        // checks that the weakly held Activity still exists.
        AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {

            // Set in onStart only when cfg.mask is true and passed to the handle methods, which
            // dismiss it; otherwise it stays null.
            Dialog dialog;

            @Override
            public void onStart() {
                // If the Activity is already gone, neither the dialog nor response.onStart
                // happens.
                final Activity activity = weakActivity.get();
                if (activity != null) {
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("url", url);
                    requestJSON.put("sid", parmas.get("sid"));
                    requestJSON.put("md5", parmas.get("md5"));
                    // _json is parsed here only so the log prints it as nested JSON.
                    requestJSON.put("_json", JSON.parseObject(parmas.get("_json")));
                    Log.d(tag, "发起请求:\n" + JSON.toJSONString(requestJSON, true));
                    if (cfg.mask) {
                        dialog = createLoading(activity, cfg.maskMsg, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.d(tag, "取消请求");
                                // Cancels every request that either client holds for this
                                // Activity, not only this one; each cancelled request then reaches
                                // onCancel and handleCanceled.
                                httpClient.cancelRequests(activity, true);
                                httpsClient.cancelRequests(activity, true);
                            }
                        });
                        dialog.show();
                    }
                    if (response != null) {
                        response.onStart();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    // The body is decoded as UTF-8 and must be a JSON object with a code field for
                    // handleSuccess to route it.
                    JSONObject responseJSON = JSON.parseObject(new String(responseData, Charset.forName("utf-8")));
                    LogUtil.log(tag, "接收响应:\n" + JSON.toJSONString(responseJSON, true));
                    handleSuccess(activity, dialog, cfg, responseJSON, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error) {
                final Activity activity = weakActivity.get();
                if (activity != null) {
                    handleFail(activity, dialog, cfg, error, response);
                }
            }

            @Override
            public void onCancel() {
                final Activity activity = weakActivity.get();
                if (activity != null) {
                    handleCanceled(response);
                }
            }

        };

        //https和http支持
        if (url.startsWith("https://")) {
            // Requests are tied to the Activity, so cancelling by Activity reaches them.
            httpsClient.post(activity, url, new RequestParams(parmas), asyncHttpResponseHandler);
        } else {
            httpClient.post(activity, url, new RequestParams(parmas), asyncHttpResponseHandler);
        }
    }

    /**
     * 创建等待框
     */
    protected static Dialog createLoading(Activity activity, String msg, DialogInterface.OnCancelListener onCancelListener) {
        // A null or empty msg keeps this default text.
        String message = "正在请求请稍后";
        if (msg != null && !msg.isEmpty()) {
            message = msg;
        }
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.common_dialog_loading, null);

        // The dialog content uses 120 dp, converted to pixels by PixUtil, for both width and
        // height, so it is square.
        int dialogWidth = PixUtil.dip2px(activity, 120);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.addContentView(v, new ViewGroup.LayoutParams(dialogWidth, dialogWidth));
        // Being cancelable lets the back key fire the OnCancelListener, which cancels the
        // requests.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(onCancelListener);
        dialog.getWindow().setWindowAnimations(R.anim.common_dialog_null);
        //去除遮罩
        if (!MobileUtil.isOldOSVersion()) {
            // Window.setElevation exists only on API 21 and later, so it is skipped when
            // MobileUtil reports an old OS version.
            dialog.getWindow().setElevation(0);
        }
        ((TextView) v.findViewById(R.id.loadingText)).setText(message);
        return dialog;
    }

    /**
     * 处理请求成功
     */
    protected static final void handleSuccess(Context context, Dialog dialog, RequestConfig requestConfig, JSONObject responseJSON, Response response) {
        // Dismissing before the switch closes the dialog whichever branch runs, even one that
        // throws later.
        if (requestConfig.mask && dialog != null) {
            dialog.dismiss();
        }
        // A missing code makes the switch below throw a NullPointerException.
        String code = responseJSON.getString("code");
        String msg = responseJSON.getString("msg");
        String md5 = responseJSON.getString("md5");
        JSONObject data = responseJSON.getJSONObject("data");
        switch (code) {
            case "success": {
                // When caching is on, the reply's md5 and data replace the stored ones on disk, so
                // the next identical request sends this md5.
                if (requestConfig.cache) {
                    Cache cache = requestConfig.cacheData;
                    cache.md5 = md5;
                    cache.data = data;
                    Cache.put(context, cache.key, cache.md5, cache.data);
                    Log.d(tag, "更新304缓存: \n" + JSON.toJSONString(cache, true));
                }
                if (response != null) {
                    response.onSuccess(data, code);
                }
                break;
            }
            case "unlogin": {
                // This and the other fixed codes below go only to the global RestfulHandler; the
                // Response gets no callback for them.
                RestfulHandler.getInstance().onRestfulUnlogin(context, requestConfig, response, data, code);
                break;
            }
            case "timeout": {
                RestfulHandler.getInstance().onRestfulSessionTimeout(context, requestConfig, response, data, code);
                break;
            }
            case "unmodifyed": {
                if (response != null) {
                    // Needs cache enabled for this request, since the data comes from cacheData
                    // loaded before the request was sent and not from the reply.
                    Cache cache = requestConfig.cacheData;
                    JSONObject t = new JSONObject();
                    // The key is parsed back into JSON only for the log.
                    t.put("key", JSON.parseObject(cache.key));
                    t.put("md5", cache.md5);
                    t.put("data", cache.data);
                    Log.d(tag, "命中304缓存: \n" + JSON.toJSONString(t, true));
                    // Returning false from onCached keeps the cached data without a follow-up
                    // onSuccess; otherwise onSuccess receives the code "unmodifyed".
                    if (response.onCached(cache.data)) {
                        response.onSuccess(cache.data, code);
                    }
                }
                break;
            }
            case "invalid": {
                RestfulHandler.getInstance().onRestfulInvalid(context, requestConfig, response, data, code);
                break;
            }
            case "denied": {
                RestfulHandler.getInstance().onRestfulDenied(context, requestConfig, response, data, code);
                break;
            }
            case "notfound": {
                RestfulHandler.getInstance().onRestfulNotFound(context, requestConfig, response, data, code);
                break;
            }
            case "unsupport": {
                RestfulHandler.getInstance().onRestfulUnsupport(context, requestConfig, response, data, code);
                break;
            }
            case "exception": {
                RestfulHandler.getInstance().onRestfulException(context, requestConfig, response, data, code);
                break;
            }
            case "unknown": {
                RestfulHandler.getInstance().onRestfulUnknown(context, requestConfig, response, data, code);
                break;
            }
            default: {
                // With care set, any code not in the list above reaches onSuccess with that code;
                // without it, RestfulHandler.onRestfulBusiness gets the reply's msg.
                if (requestConfig.care) {
                    if (response != null) {
                        response.onSuccess(data, code);
                    }
                } else {
                    RestfulHandler.getInstance().onRestfulBusiness(context, requestConfig, response, data, code, msg);
                }
                break;
            }
        }
    }

    protected static final void handleFail(Context context, Dialog dialog, RequestConfig requestConfig, Throwable error, Response response) {
        if (requestConfig.mask && dialog != null) {
            dialog.dismiss();
        }
        // With a null response, only the dialog dismissal happens; onFailed returning false keeps
        // the global handler from showing its message.
        if (response != null && response.onFailed()) {
            RestfulHandler.getInstance().onRequestFail(context, error);
        }
    }

    /**
     * 处理请求取消
     */
    protected static final void handleCanceled(Response response) {
        // Called after cancelRequests from the loading dialog's cancel listener; cancelling the
        // dialog already closed it, so it is not dismissed here.
        Log.d(tag, "request was canceled");
        if (response != null) {
            response.onCanceled();
        }
    }

}
