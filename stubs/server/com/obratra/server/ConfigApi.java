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

        // The map's city picker: the hot cities, then every city with its index letter.
        JSONObject cities = new JSONObject();
        JSONArray hot = new JSONArray();
        JSONArray all = new JSONArray();
        for (String name : new String[]{"北京", "上海", "广州", "深圳", "杭州", "南京", "成都", "武汉", "重庆", "天津", "苏州", "西安"}) {
            if (hot.size() < 4) {
                hot.add(new JSONObject().fluentPut("name", name));
            }
            all.add(new JSONObject().fluentPut("name", name).fluentPut("letter", People.letter(name)));
        }
        cities.put("hotCityOjbArray", hot);
        cities.put("cityOjbArray", all);
        s.route("/config/city/info/v1", c -> cities);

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
