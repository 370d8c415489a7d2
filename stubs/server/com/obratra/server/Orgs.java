// Part of the stand-in for obratra-server: projects, companies and their members in the store.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Families "project" (projectId) and "company" (companyId), with ownerId; family "member" holds one
 * document per person in an org: {orgType "project"|"company", orgId, userId, admin}, plus the
 * person's nickName in the org, a company member's department, a project member's role and companyId
 * (one of the project's companyArray), and usedAppArray (the apps on the person's grid). An org's
 * group chat is a GroupApi group of type orgType with its orgId; "orgInvite" the invites to an org
 * {inviteId, orgType, orgId, inviterId}.
 * What companies and projects share is here, once, for either orgType.
 */
public final class Orgs {

    private Orgs() {
    }

    /** Stores the project; its creator becomes its admin member. */
    public static JSONObject createProject(Store store, long uid, JSONObject project) {
        project.put("ownerId", uid);
        project.putIfAbsent("buildingArray", new JSONArray());
        project.putIfAbsent("companyArray", new JSONArray());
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

    /** The org of that type and id, else null. */
    public static JSONObject org(Store store, String orgType, long orgId) {
        return store.get(orgType, orgId);
    }

    /** The org the request names by its id key (companyId or projectId); a missing org fails. */
    public static JSONObject org(Call c, String orgType) {
        JSONObject org = org(c.store, orgType, c.id(orgType + "Id"));
        if (org == null) {
            throw Fail.business("project".equals(orgType) ? "项目已经被创建人删除" : "公司已经被创建人删除");
        }
        return org;
    }

    public static JSONObject member(Store store, String orgType, long orgId, long uid) {
        return store.first("member", m -> orgType.equals(m.getString("orgType")) && m.getLongValue("orgId") == orgId
                && m.getLongValue("userId") == uid);
    }

    public static List<JSONObject> members(Store store, String orgType, long orgId) {
        return store.find("member", m -> orgType.equals(m.getString("orgType")) && m.getLongValue("orgId") == orgId);
    }

    /** The caller's membership of the org; a non-member is denied. */
    public static JSONObject requireMember(Call c, String orgType, long orgId) {
        JSONObject member = member(c.store, orgType, orgId, c.uid());
        if (member == null) {
            throw Fail.denied();
        }
        return member;
    }

    /** The caller's membership of the org; only an admin may go on. */
    public static JSONObject requireAdmin(Call c, String orgType, long orgId) {
        JSONObject member = requireMember(c, orgType, orgId);
        if (!member.getBooleanValue("admin")) {
            throw Fail.business("project".equals(orgType) ? "只有项目管理员可以操作" : "只有公司管理员可以操作");
        }
        return member;
    }

    /** The memberships of a user of one type ("company", "project") or of both (null), oldest first. */
    public static List<JSONObject> memberships(Store store, String orgType, long uid) {
        return store.find("member", m -> m.getLongValue("userId") == uid
                && (orgType == null || orgType.equals(m.getString("orgType"))) && org(store, m.getString("orgType"), m.getLongValue("orgId")) != null);
    }

    /** The org as the client shows it: the stored fields, with its files as URLs. */
    public static JSONObject view(Call c, JSONObject org) {
        JSONObject view = org.clone();
        view.put("logoUrl", c.url(org.getString("logo")));
        view.put("smallLogoUrl", view.getString("logoUrl"));
        view.put("locationSnapshotUrl", c.url(org.getString("locationSnapshot")));
        return view;
    }

    /**
     * A member as people lists show them: the user's card with the name the member goes by in the
     * org, admin, and department (company) or role and company (project).
     */
    public static JSONObject person(Call c, JSONObject member) {
        JSONObject person = c.person(member.getLongValue("userId"));
        String nickName = member.getString("nickName");
        if (nickName != null && !nickName.isEmpty()) {
            person.put("nickName", nickName);
            person.put("letter", People.letter(nickName));
        }
        person.put("admin", member.getBooleanValue("admin"));
        person.put("department", member.getString("department"));
        person.put("role", member.getString("role"));
        if ("project".equals(member.getString("orgType"))) {
            JSONObject company = projectCompany(c.store.get("project", member.getLongValue("orgId")), member.getLongValue("companyId"));
            person.put("company", company);
            person.put("companyName", company == null ? null : company.getString("name"));
        }
        return person;
    }

    /** The participating company {companyId, name, type} of a project, else null. */
    public static JSONObject projectCompany(JSONObject project, long companyId) {
        for (Object o : project.getJSONArray("companyArray")) {
            if (((JSONObject) o).getLongValue("companyId") == companyId) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** The people-list reply {list, filterArray} of an org's members, by index letter. */
    public static JSONObject people(Call c, String orgType, long orgId, String filterLabel, String field, List<String> values) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject member : members(c.store, orgType, orgId)) {
            list.add(person(c, member));
        }
        list.sort((a, b) -> a.getString("letter").compareTo(b.getString("letter")));
        JSONObject data = new JSONObject();
        data.put("list", list);
        JSONArray filters = new JSONArray();
        if (!values.isEmpty()) {
            JSONObject filter = new JSONObject();
            filter.put("label", filterLabel);
            filter.put("field", field);
            filter.put("value", values);
            filters.add(filter);
        }
        data.put("filterArray", filters);
        return data;
    }

    /** Copies the posted fields onto the org, but its ids and owner; a posted fileId is the new logo. */
    public static void update(JSONObject org, JSONObject json) {
        JSONObject fields = json.clone();
        for (String key : new String[]{"projectId", "companyId", "ownerId", "fileId", "companyArray", "departmentArray"}) {
            fields.remove(key);
        }
        if (json.getString("fileId") != null) {
            fields.put("logo", json.getString("fileId"));
        }
        org.putAll(fields);
    }

    /** The org's group chat (a GroupApi group of type orgType), made on first call; later calls bring its members up to the org's. */
    public static JSONObject group(Call c, String orgType, JSONObject org) {
        long orgId = org.getLongValue(orgType + "Id");
        List<Long> userIds = new ArrayList<>();
        for (JSONObject m : members(c.store, orgType, orgId)) {
            userIds.add(m.getLongValue("userId"));
        }
        JSONObject group = c.store.first("group", g -> orgType.equals(g.getString("type")) && g.getLongValue("orgId") == orgId);
        if (group == null) {
            group = GroupApi.create(c.store, c.uid(), org.getString("name"), orgType, userIds);
            group.put("orgId", orgId);
        }
        group.getJSONArray("members").removeIf(m -> !userIds.contains(((JSONObject) m).getLongValue("userId")));
        for (long uid : userIds) {
            GroupApi.addMember(group, uid);
        }
        group.put("groupName", org.getString("name"));
        return group;
    }

    /** A new invite to the org {inviteId, title, content}; its link is made by the client. */
    public static JSONObject invite(Call c, String orgType, JSONObject org) {
        JSONObject invite = new JSONObject();
        invite.put("orgType", orgType);
        invite.put("orgId", org.getLongValue(orgType + "Id"));
        invite.put("inviterId", c.uid());
        c.store.add("orgInvite", "inviteId", invite);
        String what = "project".equals(orgType) ? "项目" : "公司";
        JSONObject reply = new JSONObject();
        reply.put("inviteId", invite.getLongValue("inviteId"));
        reply.put("title", "邀请你加入" + what + " " + org.getString("name"));
        reply.put("content", c.user().getString("nickName") + "邀请你加入" + org.getString("name"));
        return reply;
    }
}
