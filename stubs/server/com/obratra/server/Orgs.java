// Part of the stand-in for obratra-server: projects, companies and their members in the store.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Families "project" (projectId) and "company" (companyId), with ownerId; family "member" holds one
 * document per person in an org: {orgType "project"|"company", orgId, userId, admin}.
 */
public final class Orgs {

    private Orgs() {
    }

    /** Stores the project; its creator becomes its admin member. */
    public static JSONObject createProject(Store store, long uid, JSONObject project) {
        project.put("ownerId", uid);
        project.putIfAbsent("buildingArray", new JSONArray());
        store.add("project", "projectId", project);
        addMember(store, "project", project.getLongValue("projectId"), uid, true);
        return project;
    }

    /** Stores the company; its creator becomes its admin member. */
    public static JSONObject createCompany(Store store, long uid, JSONObject company) {
        company.put("ownerId", uid);
        company.putIfAbsent("departmentArray", new JSONArray());
        store.add("company", "companyId", company);
        addMember(store, "company", company.getLongValue("companyId"), uid, true);
        return company;
    }

    public static JSONObject addMember(Store store, String orgType, long orgId, long uid, boolean admin) {
        JSONObject member = new JSONObject();
        member.put("orgType", orgType);
        member.put("orgId", orgId);
        member.put("userId", uid);
        member.put("admin", admin);
        return store.add("member", "memberId", member);
    }
}
