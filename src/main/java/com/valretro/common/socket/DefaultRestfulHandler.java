/*
 * Default RestfulHandler, active until RestfulHandler.setHandler replaces it. It shows each server
 * result code that the caller does not handle itself as a short Toast. Login, timeout,
 * invalid-parameter, denied, exception and request-failure cases get fixed text. Not-found,
 * unsupported and unknown codes show the raw code string, and business codes show the server's
 * msg. None of these methods call the Response, so for these codes the caller's callbacks get
 * nothing.
 */
package com.valretro.common.socket;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

public class DefaultRestfulHandler extends RestfulHandler {
    private static final String tag = DefaultRestfulHandler.class.getSimpleName();

    @Override
    public void onRestfulUnlogin(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulSessionTimeout(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        Toast.makeText(context, "请求超时", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulInvalid(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulDenied(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        Toast.makeText(context, "无权访问", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulNotFound(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        // When reached from RestfulHttp.handleSuccess, code is always "notfound", so that string
        // is what the user sees.
        Toast.makeText(context, code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulUnsupport(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        // As with not-found, the text shown is the code itself, "unsupport" when it comes from
        // handleSuccess.
        Toast.makeText(context, code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulException(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulUnknown(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code) {
        // Shows "unknown" when it comes from handleSuccess, because only that code is routed here.
        Toast.makeText(context, code, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestFail(Context context, Throwable error) {
        // Prints the network error's stack trace before the Toast; handleFail calls this only when
        // Response.onFailed returns true.
        error.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRestfulBusiness(Context context, RequestConfig requestConfig, Response response, JSONObject data, String code, String msg) {
        // The cast requires an Activity context, which RestfulHttp provides from its weakly held
        // Activity; msg is the msg field of the server's reply.
        Toast.makeText((Activity) context, msg, Toast.LENGTH_SHORT).show();
    }
}
