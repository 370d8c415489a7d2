/*
 * Base type for native actions the page can call. Subclasses implement run, and returnData sends a
 * result back by filling a script template and evaluating it in the view.
 */
package com.webapp.bridge;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.StringUtil;
import com.webapp.core.WebappView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class JsInvoker{
    public abstract void run(WebappView webappView, JSONObject param, String scriptCallback);

    /**
     * 回传数据给web端javascript
     * <p>
     * scriptTemplate 中的 ${data} 会被替换为URL编码后的数据
     */
    public void returnData(WebappView webappView, String scriptTemplate, String data){
        // URLEncoder writes spaces as '+', so they are rewritten to '%20' for plain
        // percent-encoding. For example, "a b&c" becomes "a%20b%26c". The encoded text holds only
        // letters, digits and the characters % . - * _, so it cannot end a quoted string in the
        // template.
        if(!StringUtil.isEmpty(data)){
            try{
                data = URLEncoder.encode(data, "utf-8");
                data = data.replace("+", "%20");
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        // A null result and an empty one produce the same script.
        if(data == null){ // 无返回值
            String script = scriptTemplate.replace("${data}", "");
            webappView.evaluateJavascript(script, null);
        }else{
            String script = scriptTemplate.replace("${data}", data);
            webappView.evaluateJavascript(script, null);
        }
    }
}
