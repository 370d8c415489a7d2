/*
 * Wraps RestfulHttp for app actions: Api turns the action code into a URL, the JSON body is sent
 * as a single _json form parameter, and the session id is added when present. Callbacks are
 * forwarded to the caller's Response, except that a failure first hides the loading indicator of a
 * JSwipeListView. requestNative skips this wrapping and sends the given parameters unchanged.
 */
package com.obratra.app.core;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.socket.RestfulHttp;
import com.valretro.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class Http {

    public static void request(Activity context, String actionCode, JSONObject json, RequestConfig config, final Response response) {
        String url = Api.getHttpUrl(context, actionCode);
        // A null body is sent as an empty object, so params always carry _json, for example
        // {"_json":"{}"} plus sid when one is stored.
        if (json == null) {
            json = new JSONObject();
        }
        Map<String, String> params = new HashMap<>();
        params.put("_json", json.toJSONString());
        String sid = UserService.getSid(context);
        if (!StringUtil.isEmpty(sid)) {
            params.put("sid", sid);
        }

        RestfulHttp.request(context, url, params, config, new Response() {

            @Override
            public void onSuccess(JSONObject result, String message) {
                response.onSuccess(result, message);
            }

            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public boolean onFailed() {
                // loadingView is a reference whose target may be gone, so both the reference and
                // the view are null-checked before hiding.
                if (config.loadingView != null) {
                    View loadingView = config.loadingView.get();
                    if (loadingView != null) {
                        if (loadingView instanceof JSwipeListView) {
                            ((JSwipeListView) loadingView).hideLoading();
                        }
                    }
                }
                return response.onFailed();
            }

            @Override
            public void onCanceled() {
                response.onCanceled();
            }

            @Override
            public boolean onCached(JSONObject result) {
                return response.onCached(result);
            }
        });
    }

    public static void request(Activity context, String actionCode, JSONObject json, Response response) {
        // Uses a fresh default RequestConfig.
        request(context, actionCode, json, new RequestConfig(), response);
    }

    public static void requestNative(Activity context, String actionCode, Map<String, String> params, RequestConfig config, Response response) {
        // No sid is added here; callers must put it into params themselves if the action needs it.
        String url = Api.getHttpUrl(context, actionCode);
        RestfulHttp.request(context, url, params, config, response);
    }

}
