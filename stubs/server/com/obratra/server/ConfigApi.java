// Part of the stand-in for obratra-server: the client's configuration and update check.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ConfigApi implements StandInServer.Module {

    @Override
    public void register(StandInServer s) {
        // The discover panel: native apps matched by appName, and web apps opened at appUrl.
        JSONArray providers = new JSONArray();
        providers.add(provider("app", "gongchengtoutiao", "工程头条", null));
        providers.add(provider("app", "gongchengxiu", "工程秀", null));
        s.config.put("providerArray", providers);
        JSONArray third = new JSONArray();
        third.add(provider("webapp", "obratra-ask", "工程问答", "https://c.sitehub.example/obratra-ask/index.html#/home"));
        s.config.put("thirdProviderArray", third);

        // app: the update offered to the client's versionCode; guide: on until the user picks or cancels it.
        s.route("/config/info/v1", c -> {
            JSONObject object = s.config.clone();
            JSONObject update = s.update();
            boolean hasNew = update != null && update.getIntValue("version") > c.json.getIntValue("version");
            JSONObject app = new JSONObject();
            app.put("hasNew", hasNew);
            if (hasNew) {
                app.put("force", update.getBooleanValue("force"));
                app.put("info", update.getString("info"));
                app.put("version", update.getIntValue("version"));
                app.put("url", c.url(update.getString("fileId")));
            }
            object.put("app", app);
            JSONObject user = c.userOrNull();
            object.put("guide", user != null && !"off".equals(user.getString("guide")) ? "on" : "off");
            return Call.wrap("object", object);
        });
    }

    private static JSONObject provider(String appType, String appName, String appLabel, String appUrl) {
        JSONObject p = new JSONObject();
        p.put("appType", appType);
        p.put("appName", appName);
        p.put("appLabel", appLabel);
        p.put("appUrl", appUrl);
        return p;
    }
}
