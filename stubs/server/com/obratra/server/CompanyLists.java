// Part of the stand-in for obratra-server: the minimal company people and project lists the company apps' pickers need; the org modules' own lists replace these.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CompanyLists implements StandInServer.Module {

    @Override
    public void register(StandInServer s) {
        s.route("/company/user/list/v1", c -> members(c, "company", c.id("companyId")));
        s.route("/company/relationUser/list/v1", c -> members(c, "company", c.id("companyId")));
        // The people of the project a company check is made on.
        s.route("/company/check/executor/list/v1", c -> members(c, "project", c.id("projectId")));

        // The projects that name the company as theirs (companyId) or as a participant (companyArray[{companyId}]).
        s.route("/company/project/list/v1", c -> {
            long companyId = c.id("companyId");
            JSONArray projects = new JSONArray();
            for (JSONObject p : c.store.find("project", p -> p.getLongValue("companyId") == companyId
                    || p.getJSONArray("companyArray") != null && p.getJSONArray("companyArray").stream()
                    .anyMatch(o -> ((JSONObject) o).getLongValue("companyId") == companyId))) {
                JSONObject item = Call.wrap("projectId", p.getLongValue("projectId"));
                item.put("name", p.getString("name"));
                item.put("projectUserCount", c.store.find("member", m -> "project".equals(m.getString("orgType"))
                        && m.getLongValue("orgId") == p.getLongValue("projectId")).size());
                projects.add(item);
            }
            return Call.wrap("projectList", projects);
        });
    }

    private static JSONObject members(Call c, String orgType, long orgId) {
        c.user();
        JSONArray list = new JSONArray();
        for (JSONObject m : c.store.find("member", m -> orgType.equals(m.getString("orgType")) && m.getLongValue("orgId") == orgId)) {
            list.add(c.person(m.getLongValue("userId")));
        }
        return Call.wrap("list", list);
    }
}
