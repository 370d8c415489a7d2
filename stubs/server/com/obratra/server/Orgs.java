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
 * (one of the project's companyArray), and usedAppArray (the apps on the person's grid). Family
 * "group" holds the org group chats {groupId, groupName, orgType, orgId, ownerId, members[userId]};
 * "orgInvite" the invites to an org {inviteId, orgType, orgId, inviterId}.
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

    /** The org's group chat, made on first call; later calls bring its members up to the org's. */
    public static JSONObject group(Call c, String orgType, JSONObject org) {
        long orgId = org.getLongValue(orgType + "Id");
        JSONObject group = c.store.first("group", g -> orgType.equals(g.getString("orgType")) && g.getLongValue("orgId") == orgId);
        if (group == null) {
            group = new JSONObject();
            group.put("orgType", orgType);
            group.put("orgId", orgId);
            group.put("ownerId", c.uid());
            c.store.add("group", "groupId", group);
        }
        group.put("groupName", org.getString("name"));
        JSONArray members = new JSONArray();
        for (JSONObject m : members(c.store, orgType, orgId)) {
            members.add(m.getLongValue("userId"));
        }
        group.put("members", members);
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

    /** Sends the org's card (cardId) as a message of type company_card or project_card, with companyCard or projectCard. */
    public static JSONObject sendCard(Call c, String orgType) {
        JSONObject org = org(c.store, orgType, c.id("cardId"));
        if (org == null) {
            throw Fail.invalid();
        }
        JSONObject card = new JSONObject();
        card.put(orgType + "Id", org.getLongValue(orgType + "Id"));
        card.put("name", org.getString("name"));
        card.put("smallLogoUrl", c.url(org.getString("logo")));
        card.put("type", org.getString("type"));
        return send(c, orgType + "_card", Call.wrap(orgType + "Card", card));
    }

    /**
     * Sends a message to each of toArray [{toId, group}]: to a friend (or oneself), or to an org group
     * chat the sender is in. A "message" document {msgId, type, from, to or groupId, sessionType, +
     * fields} is stored and pushed (/push/user/message) to the others; msgArray answers in target order
     * with sendState and to or groupInfo.
     */
    static JSONObject send(Call c, String type, JSONObject fields) {
        long uid = c.uid();
        JSONArray toArray = c.json.getJSONArray("toArray");
        if (toArray == null || toArray.isEmpty()) {
            throw Fail.business("请选择发送对象");
        }
        JSONArray msgArray = new JSONArray();
        for (Object o : toArray) {
            long toId = ((JSONObject) o).getLongValue("toId");
            boolean group = ((JSONObject) o).getBooleanValue("group");
            JSONObject message = fields.clone();
            message.put("type", type);
            message.put("from", uid);
            message.put("sessionType", "mobile");
            JSONObject chat = group ? c.store.get("group", toId) : null;
            List<Long> recipients = new ArrayList<>();
            String state = "ok";
            if (group && chat != null && chat.getJSONArray("members").contains(uid)) {
                message.put("groupId", toId);
                chat.getJSONArray("members").forEach(m -> recipients.add(((Number) m).longValue()));
            } else if (!group && c.person(toId) != null && (toId == uid || c.store.first("friend",
                    f -> f.getLongValue("userId") == uid && f.getLongValue("friendId") == toId) != null)) {
                message.put("to", toId);
                recipients.add(toId);
            } else {
                state = group ? "not_your_group" : "not_your_friend";
            }
            JSONObject entry = new JSONObject();
            if (!recipients.isEmpty()) {
                c.store.add("message", "msgId", message);
                for (long recipient : recipients) {
                    if (recipient != uid) {
                        c.push(recipient, "/push/user/message", Call.wrap("msg", view(c, message, chat, recipient)));
                    }
                }
                entry = view(c, message, chat, uid);
            }
            entry.put("sendState", state);
            if (group) {
                JSONObject info = new JSONObject();
                info.put("groupId", toId);
                info.put("groupName", chat == null ? null : chat.getString("groupName"));
                entry.put("groupInfo", info);
            } else {
                entry.put("to", c.person(toId));
            }
            msgArray.add(entry);
        }
        return Call.wrap("msgArray", msgArray);
    }

    /** A message as a viewer gets it: the sender as a person, the group chat as groupInfo, the viewer's unread count. */
    private static JSONObject view(Call c, JSONObject message, JSONObject chat, long viewer) {
        JSONObject msg = message.clone();
        msg.put("from", c.person(message.getLongValue("from")));
        msg.remove("to");
        if (chat != null) {
            JSONObject info = new JSONObject();
            info.put("groupId", chat.getLongValue("groupId"));
            info.put("groupName", chat.getString("groupName"));
            msg.put("groupInfo", info);
        }
        msg.put("remind", false);
        msg.put("count", c.server.count("msgCount", viewer));
        return msg;
    }
}
