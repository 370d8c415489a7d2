/*
 * Process-wide handler for server result codes and transport failures that RestfulHttp does not
 * pass straight to a Response. A single static instance starts as DefaultRestfulHandler and can be
 * swapped with setHandler. handleSuccess and handleFail look it up with getInstance on each reply,
 * so a replacement also applies to requests already in flight.
 */
package com.valretro.common.socket;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public abstract class RestfulHandler {

    private static RestfulHandler handler = new DefaultRestfulHandler();


    public static RestfulHandler getInstance() {
        return handler;
    }

    public static void setHandler(RestfulHandler handler) {
        // Null is ignored, so getInstance cannot return null.
        if (handler != null) {
            RestfulHandler.handler = handler;
        }
    }

    public abstract void onRestfulUnlogin(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulSessionTimeout(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulInvalid(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulDenied(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulNotFound(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulUnsupport(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulException(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    public abstract void onRestfulUnknown(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code);

    /**
     * handleSuccess calls this for any code outside its fixed list when RequestConfig.care is
     * false; msg is the reply's msg field.
     */
    public abstract void onRestfulBusiness(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code, String msg);

    /**
     * handleFail calls this only when the Response is non-null and its onFailed returns true.
     */
    public abstract void onRequestFail(Context context, Throwable errorResponse);
}
