// Part of the stand-in for obratra-server: the onboarding guide (a default project or company for the user).
package com.obratra.server;

import com.alibaba.fastjson.JSONObject;

public class GuideApi implements StandInServer.Module {

    @Override
    public void register(StandInServer s) {
        s.route("/guide/cancel/v1", c -> {
            c.user().put("guide", "off");
            return null;
        });

        s.route("/guide/project/init/v1", c -> {
            JSONObject user = c.user();
            user.put("guide", "off");
            JSONObject project = new JSONObject();
            project.put("name", "示例项目");
            return Call.wrap("project", Orgs.createProject(c.store, user.getLongValue("userId"), project));
        });

        s.route("/guide/company/init/v1", c -> {
            JSONObject user = c.user();
            user.put("guide", "off");
            JSONObject company = new JSONObject();
            company.put("name", "示例公司");
            return Call.wrap("company", Orgs.createCompany(c.store, user.getLongValue("userId"), company));
        });
    }
}
