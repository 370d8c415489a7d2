// Part of the stand-in for obratra-server: what companies and projects share (info, members, admins, invites, group chat, cards, leaving) and the app grid of the current org.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrgApi implements StandInServer.Module {

    /** The apps of an org's grid: appName and label; the labels of weather, sign and the company's own apps open native screens. */
    private static final String[][] ProjectApps = {{"task", "任务"}, {"form", "审批"}, {"check", "检查"}, {"bulletin", "公告"},
            {"document", "文档"}, {"seal", "隐蔽"}, {"material", "材料"}, {"test", "试验"}, {"note", "手记"}, {"show", "展示"},
            {"problem", "曝光"}, {"drawing", "地勘图纸"}, {"report", "检测报告"}, {"material_account", "材料台账"},
            {"weather", "天气"}, {"sign", "签到"}};
    private static final String[][] CompanyApps = {{"task", "任务"}, {"form", "审批"}, {"check", "检查"}, {"bulletin", "公告"},
            {"document", "文档"}, {"certificate", "证书"}, {"project_list", "项目列表"}, {"contact", "公司通讯录"}, {"department", "部门管理"}};
    private static final String Sign_Url = "https://c.sitehub.example/obratra-sign/index.html#/home?projectId=";

    @Override
    public void register(StandInServer s) {
        for (String type : new String[]{"company", "project"}) {
            String idKey = type + "Id";

            // Info with the viewer's membership (user, null for a non-member), the admin to contact and acl.
            s.route("/" + type + "/info/v1", c -> {
                JSONObject org = Orgs.org(c.store, type, c.id(idKey));
                if (org == null) {
                    return null;
                }
                JSONObject member = Orgs.member(c.store, type, org.getLongValue(idKey), c.uid());
                JSONObject data = Call.wrap(type, Orgs.view(c, org));
                data.put("user", member == null ? null : Orgs.person(c, member));
                JSONObject admin = c.store.first("member", m -> type.equals(m.getString("orgType"))
                        && m.getLongValue("orgId") == org.getLongValue(idKey) && m.getBooleanValue("admin"));
                data.put("adminUser", admin == null ? null : Orgs.person(c, admin));
                JSONObject acl = new JSONObject();
                acl.put("canUpdate", member != null && member.getBooleanValue("admin"));
                data.put("acl", acl);
                return data;
            });

            s.route("/" + type + "/info/update/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                Orgs.requireAdmin(c, type, org.getLongValue(idKey));
                if (c.json.containsKey("name") && c.json.getString("name").trim().isEmpty()) {
                    throw Fail.business("project".equals(type) ? "请输入项目名称" : "请输入公司名称");
                }
                Orgs.update(org, c.json);
                return null;
            });

            s.route("/" + type + "/position/update/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                Orgs.requireAdmin(c, type, org.getLongValue(idKey));
                Orgs.update(org, c.json);
                return Call.wrap("location", org.getString("location"));
            });

            s.route("/" + type + "/user/exist/v1", c -> Call.wrap("exist",
                    Orgs.member(c.store, type, c.id(idKey), c.json.getLongValue("userId")) != null));

            s.route("/" + type + "/user/list/v1", c -> people(c, type));
            s.route("/" + type + "/relationUser/list/v1", c -> people(c, type));

            // The company's info wraps the member as user, the project's as object; null for a non-member.
            s.route("/" + type + "/user/info/v1", c -> {
                JSONObject member = Orgs.member(c.store, type, c.id(idKey), c.id("userId"));
                return Call.wrap("project".equals(type) ? "object" : "user", member == null ? null : Orgs.person(c, member));
            });

            // An admin removes a member; the owner stays.
            s.route("/" + type + "/user/delete/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                Orgs.requireAdmin(c, type, org.getLongValue(idKey));
                JSONObject member = Orgs.member(c.store, type, org.getLongValue(idKey), c.id("userId"));
                if (member == null) {
                    throw Fail.business("成员不存在");
                }
                if (member.getLongValue("userId") == org.getLongValue("ownerId")) {
                    throw Fail.business("不能删除创建人");
                }
                c.store.remove("member", member.getLongValue("memberId"));
                return null;
            });

            // A member leaves; the owner can't.
            s.route("/user/" + type + "/delete/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                JSONObject member = Orgs.requireMember(c, type, org.getLongValue(idKey));
                if (member.getLongValue("userId") == org.getLongValue("ownerId")) {
                    throw Fail.business("创建人不能退出");
                }
                c.store.remove("member", member.getLongValue("memberId"));
                return null;
            });

            s.route("/" + type + "/invite/add/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                Orgs.requireMember(c, type, org.getLongValue(idKey));
                return Call.wrap("invite", Orgs.invite(c, type, org));
            });

            s.route("/" + type + "/group/add/v1", c -> {
                JSONObject org = Orgs.org(c, type);
                Orgs.requireMember(c, type, org.getLongValue(idKey));
                return Call.wrap("group", Orgs.group(c, type, org));
            });

            s.route("/message/send" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Card/v1", c -> Orgs.sendCard(c, type));

            s.route("/" + type + "/privilege/grantAdmin/v1", c -> privilege(c, type, true));
        }
        // The group chats the user is a member of; an org's group shows the org's logo.
        s.route("/user/group/list/v1", c -> {
            long uid = c.uid();
            JSONArray list = new JSONArray();
            for (JSONObject group : c.store.find("group", g -> g.getJSONArray("members").contains(uid))) {
                JSONObject org = group.getString("orgType") == null ? null : c.store.get(group.getString("orgType"), group.getLongValue("orgId"));
                JSONObject view = new JSONObject();
                view.put("groupId", group.getLongValue("groupId"));
                view.put("name", group.getString("groupName"));
                view.put("type", group.getString("orgType"));
                view.put("smallLogoUrl", org == null ? null : Orgs.view(c, org).getString("smallLogoUrl"));
                list.add(view);
            }
            return Call.wrap("list", list);
        });

        // The company screen revokes through the project path too: the ids sent tell the org.
        s.route("/project/privilege/revokeAdmin/v1", c -> privilege(c, c.json.containsKey("projectId") ? "project" : "company", false));

        registerApps(s);
    }

    private static JSONObject people(Call c, String type) {
        JSONObject org = Orgs.org(c, type);
        Orgs.requireMember(c, type, org.getLongValue(type + "Id"));
        if ("company".equals(type)) {
            return Orgs.people(c, type, org.getLongValue("companyId"), "部门", "department",
                    org.getJSONArray("departmentArray").toJavaList(String.class));
        }
        List<String> companies = new ArrayList<>();
        for (Object o : org.getJSONArray("companyArray")) {
            companies.add(((JSONObject) o).getString("name"));
        }
        return Orgs.people(c, type, org.getLongValue("projectId"), "公司", "companyName", companies);
    }

    /** An admin grants or revokes a member's admin right; the owner stays an admin. */
    private static JSONObject privilege(Call c, String type, boolean admin) {
        JSONObject org = Orgs.org(c, type);
        Orgs.requireAdmin(c, type, org.getLongValue(type + "Id"));
        JSONObject member = Orgs.member(c.store, type, org.getLongValue(type + "Id"), c.id("userId"));
        if (member == null) {
            throw Fail.business("成员不存在");
        }
        if (!admin && member.getLongValue("userId") == org.getLongValue("ownerId")) {
            throw Fail.business("创建人不能取消管理员");
        }
        member.put("admin", admin);
        return null;
    }

    /* ---------------------------------------------------------------------------------------------
     * The app grid: the user's orgs, the current one (kept on the user as orgId) and its apps
     * -------------------------------------------------------------------------------------------*/

    private static void registerApps(StandInServer s) {
        // orgId 0 keeps the current org (the first one when it is gone); another orgId makes that the current one.
        s.route("/user/app/list/v1", c -> {
            JSONObject user = c.user();
            List<JSONObject> memberships = Orgs.memberships(c.store, null, c.uid());
            JSONArray orgList = new JSONArray();
            JSONObject current = null;
            long orgId = c.json.getLongValue("orgId") > 0 ? c.json.getLongValue("orgId") : user.getLongValue("orgId");
            for (JSONObject m : memberships) {
                JSONObject org = Orgs.org(c.store, m.getString("orgType"), m.getLongValue("orgId"));
                JSONObject item = new JSONObject();
                item.put("orgId", m.getLongValue("orgId"));
                item.put("orgName", org.getString("name"));
                item.put("orgType", m.getString("orgType"));
                item.put("smallLogoUrl", c.url(org.getString("logo")));
                orgList.add(item);
                if (current == null || m.getLongValue("orgId") == orgId) {
                    current = item.clone();
                    current.put("hotAppArray", grid(m, used(m)));
                }
            }
            JSONObject data = Call.wrap("orgList", orgList);
            if (current != null) {
                user.put("orgId", current.getLongValue("orgId"));
                current.put("hasOtherOrg", orgList.size() > 1);
                JSONArray hot = current.getJSONArray("hotAppArray");
                hot.add(app("more", "更多", "app", null));
                data.put("org", current);
            }
            return data;
        });

        s.route("/org/app/editList/v1", c -> {
            JSONObject member = orgMember(c);
            List<String> used = used(member);
            List<String> more = new ArrayList<>();
            for (String[] app : catalog(member)) {
                if (!used.contains(app[0])) {
                    more.add(app[0]);
                }
            }
            JSONObject data = Call.wrap("usedAppArray", grid(member, used));
            data.put("moreAppArray", grid(member, more));
            return data;
        });

        // usedAppArray [{appName}] in the order shown; names outside the org's catalog are dropped.
        s.route("/org/app/update/v1", c -> {
            JSONObject member = orgMember(c);
            JSONArray used = new JSONArray();
            for (Object o : c.json.getJSONArray("usedAppArray")) {
                String name = ((JSONObject) o).getString("appName");
                if (label(member, name) != null && !used.contains(name)) {
                    used.add(name);
                }
            }
            if (used.isEmpty()) {
                throw Fail.business("最少留一个应用");
            }
            member.put("usedAppArray", used);
            return null;
        });
    }

    private static JSONObject orgMember(Call c) {
        long orgId = c.id("orgId");
        JSONObject member = c.store.first("member", m -> m.getLongValue("orgId") == orgId && m.getLongValue("userId") == c.uid());
        if (member == null) {
            throw Fail.denied();
        }
        return member;
    }

    private static String[][] catalog(JSONObject member) {
        return "project".equals(member.getString("orgType")) ? ProjectApps : CompanyApps;
    }

    /** The member's apps: those chosen, else the whole catalog. */
    private static List<String> used(JSONObject member) {
        JSONArray used = member.getJSONArray("usedAppArray");
        if (used != null) {
            return used.toJavaList(String.class);
        }
        List<String> all = new ArrayList<>();
        Arrays.stream(catalog(member)).forEach(app -> all.add(app[0]));
        return all;
    }

    private static String label(JSONObject member, String appName) {
        for (String[] app : catalog(member)) {
            if (app[0].equals(appName)) {
                return app[1];
            }
        }
        return null;
    }

    private static JSONArray grid(JSONObject member, List<String> names) {
        JSONArray grid = new JSONArray();
        for (String name : names) {
            boolean sign = "sign".equals(name);
            grid.add(app(name, label(member, name), sign ? "webapp" : "app", sign ? Sign_Url + member.getLongValue("orgId") : null));
        }
        return grid;
    }

    private static JSONObject app(String appName, String appLabel, String appType, String appUrl) {
        JSONObject app = new JSONObject();
        app.put("appName", appName);
        app.put("appLabel", appLabel);
        app.put("appType", appType);
        app.put("appUrl", appUrl);
        return app;
    }
}
