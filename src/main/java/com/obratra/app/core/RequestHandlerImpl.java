/*
 * Replaces the default handling of a not-logged-in response with a sign-out that passes true and a
 * message asking the user to log in again; the config, response and code are not examined.
 */
package com.obratra.app.core;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obratra.app.util.UserService;
import com.valretro.common.socket.DefaultRestfulHandler;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;

public class RequestHandlerImpl extends DefaultRestfulHandler {
    /**
     * 未登录状态
     *    直接登出并提示重新登录
     */
    @Override
    public void onRestfulUnlogin(Context context, RequestConfig config, Response response, JSONObject responseJson, String code) {
        UserService.signout(context, true, "登录信息过期请重新登录");
    }
}
