/*
 * Receives calls from page JavaScript as JSON text, looks up the named action in the PlusNative
 * registry and queues it through HandlerUtil.updateUI with the view's context instead of running
 * it on the thread that calls @JavascriptInterface methods.
 */
package com.webapp.bridge;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.HandlerUtil;
import com.webapp.core.WebappView;

public class JsBridge{
    /**
     * View whose context schedules each call and which every invoker receives.
     */
    protected WebappView webappView;

    public JsBridge(WebappView webappView){
        this.webappView = webappView;
    }

    /**
     * Expects an object such as {"method":"toast","param":{"msg":"hi"},"callback":"..."}. Names
     * not yet registered by PlusNative.initInvoker are ignored without any reply.
     */
    @JavascriptInterface
    public void execute(String data){
        JSONObject obj = JSON.parseObject(data);

        String methodName = obj.getString("method");
        JSONObject param = obj.getJSONObject("param");
        final String callback = obj.getString("callback");

        final JsInvoker invoker = PlusNative.getInvoker(methodName);
        if(invoker != null){
            HandlerUtil.updateUI(webappView.getContext(), new HandlerUtil.Handle(){
                @Override
                public void updateUI(Object... objects){
                    invoker.run(webappView, param, callback);
                }
            });
        }
    }
}
