// Part of the stand-in for obratra-server: projects (create, join, members' names and roles, unit projects, participating companies, my projects, the attendance group).
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * A project's companyArray holds its participating companies {companyId, name, type}: the creator's
 * own company keeps its companyId, a company named only here gets a new id. Family "signin": the
 * attendance groups {signinId, projectId, ownerId, name, notify, weekdayArray[day], timeArray,
 * locationArray, userIds}.
 */
public class ProjectApi implements StandInServer.Module {

    private static final String[] Weekdays = {"每周一", "每周二", "每周三", "每周四", "每周五", "每周六", "每周日"};

    @Override
    public void register(StandInServer s) {
        // Form: name, type, area, cost, length, the place; the creator's companyName, companyType, role,
        // nickName (+ companyId when one of his companies); companyArray [{companyName, companyType, deletable}].
        s.route("/project/add/v1", c -> {
            long uid = c.uid();
            JSONObject project = c.json.clone();
            for (String key : new String[]{"companyName", "companyType", "role", "nickName", "companyId", "companyArray"}) {
                project.remove(key);
            }
            if (project.getString("name") == null || project.getString("name").trim().isEmpty()) {
                throw Fail.business("请输入项目名称");
            }
            JSONArray companies = new JSONArray();
            long own = 0;
            JSONArray posted = c.json.getJSONArray("companyArray") == null ? new JSONArray() : c.json.getJSONArray("companyArray");
            JSONObject creator = new JSONObject();
            creator.put("companyName", c.json.getString("companyName"));
            creator.put("companyType", c.json.getString("companyType"));
            posted.add(0, creator);
            for (int i = 0; i < posted.size(); i++) {
                JSONObject item = posted.getJSONObject(i);
                // The creator's own tag comes first; the form's companyName stands for it when there is none.
                boolean mine = i == 0 || !item.getBooleanValue("deletable");
                if (mine && own > 0 || named(companies, item.getString("companyName")) != null) {
                    continue;
                }
                JSONObject company = new JSONObject();
                company.put("companyId", mine && c.json.getLongValue("companyId") > 0 ? c.json.getLongValue("companyId") : c.store.nextId());
                company.put("name", item.getString("companyName"));
                company.put("type", item.getString("companyType"));
                companies.add(company);
                own = mine ? company.getLongValue("companyId") : own;
            }
            project.put("companyArray", companies);
            Orgs.createProject(c.store, uid, project);
            JSONObject member = Orgs.member(c.store, "project", project.getLongValue("projectId"), uid);
            member.put("companyId", own);
            member.put("role", c.json.getString("role"));
            member.put("nickName", c.json.getString("nickName"));
            return Call.wrap("object", Call.wrap("projectId", project.getLongValue("projectId")));
        });

        // Join form: role, nickName, with the participating companyId chosen.
        s.route("/project/user/add/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            if (Orgs.member(c.store, "project", project.getLongValue("projectId"), c.uid()) != null) {
                throw Fail.business("您已经是项目成员");
            }
            if (Orgs.projectCompany(project, c.json.getLongValue("companyId")) == null) {
                throw Fail.business("请选择公司");
            }
            JSONObject member = Orgs.addMember(c.store, "project", project.getLongValue("projectId"), c.uid(), false);
            member.put("companyId", c.json.getLongValue("companyId"));
            member.put("role", c.json.getString("role"));
            member.put("nickName", c.json.getString("nickName"));
            return null;
        });

        // The caller's own nickName or role.
        s.route("/project/user/update/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            JSONObject member = Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            for (String key : new String[]{"nickName", "role"}) {
                if (c.json.containsKey(key)) {
                    member.put(key, c.json.getString(key));
                }
            }
            return null;
        });

        s.route("/user/project/list/v1", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject m : Orgs.memberships(c.store, "project", c.uid())) {
                list.add(Orgs.view(c, c.store.get("project", m.getLongValue("orgId"))));
            }
            return Call.wrap("list", list);
        });

        // Unit projects: the whole list, replaced.
        s.route("/project/building/update/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            JSONArray buildings = new JSONArray();
            for (Object o : c.json.getJSONArray("buildingArray")) {
                String name = String.valueOf(o).trim();
                if (name.isEmpty() || buildings.contains(name)) {
                    throw Fail.business(name.isEmpty() ? "请输入单位工程名称" : "该单位工程已经存在");
                }
                buildings.add(name);
            }
            project.put("buildingArray", buildings);
            return null;
        });

        s.route("/project/company/add/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireAdmin(c, "project", project.getLongValue("projectId"));
            String name = c.json.getString("companyName");
            if (name == null || name.trim().isEmpty()) {
                throw Fail.business("请输入公司名称");
            }
            if (named(project.getJSONArray("companyArray"), name.trim()) != null) {
                throw Fail.business("该公司已经存在");
            }
            JSONObject company = new JSONObject();
            company.put("companyId", c.store.nextId());
            company.put("name", name.trim());
            company.put("type", c.json.getString("companyType"));
            project.getJSONArray("companyArray").add(company);
            return null;
        });

        // Deletes fromCompanyId from the project; its people move to toCompanyId.
        s.route("/project/company/combine/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            long projectId = project.getLongValue("projectId");
            Orgs.requireAdmin(c, "project", projectId);
            JSONObject from = Orgs.projectCompany(project, c.json.getLongValue("fromCompanyId"));
            JSONObject to = Orgs.projectCompany(project, c.json.getLongValue("toCompanyId"));
            if (from == null || to == null || from == to) {
                throw Fail.invalid();
            }
            for (JSONObject m : Orgs.members(c.store, "project", projectId)) {
                if (m.getLongValue("companyId") == from.getLongValue("companyId")) {
                    m.put("companyId", to.getLongValue("companyId"));
                }
            }
            project.getJSONArray("companyArray").remove(from);
            return null;
        });

        registerSignin(s);
    }

    private static JSONObject named(JSONArray companies, String name) {
        for (Object o : companies) {
            if (((JSONObject) o).getString("name").equals(name)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /* The attendance group: the one the caller is in, else the one he made. */
    private static void registerSignin(StandInServer s) {
        s.route("/project/signin/info/v1", c -> {
            long projectId = c.id("projectId");
            long uid = c.uid();
            List<JSONObject> groups = c.store.find("signin", g -> g.getLongValue("projectId") == projectId);
            JSONObject signin = groups.stream().filter(g -> g.getJSONArray("userIds").contains(uid)).findFirst()
                    .orElse(groups.stream().filter(g -> g.getLongValue("ownerId") == uid).findFirst().orElse(null));
            if (signin == null) {
                return Call.wrap("signin", null);
            }
            JSONObject view = signin.clone();
            JSONArray weekdays = new JSONArray();
            for (String day : Weekdays) {
                JSONObject weekday = new JSONObject();
                weekday.put("weekday", day);
                weekday.put("enabled", signin.getJSONArray("weekdayArray").contains(day));
                weekdays.add(weekday);
            }
            view.put("weekdayArray", weekdays);
            JSONArray users = new JSONArray();
            for (Object id : signin.getJSONArray("userIds")) {
                users.add(c.person(((Number) id).longValue()));
            }
            view.put("userArray", users);
            return Call.wrap("signin", view);
        });

        s.route("/project/signin/add/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            JSONObject signin = signin(c, project, new JSONObject());
            signin.put("ownerId", c.uid());
            c.store.add("signin", "signinId", signin);
            return null;
        });

        s.route("/project/signin/update/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            JSONObject signin = c.store.get("signin", c.id("signinId"));
            if (signin == null || signin.getLongValue("projectId") != project.getLongValue("projectId")) {
                throw Fail.business("考勤组不存在");
            }
            signin(c, project, signin);
            return null;
        });
    }

    /** Checks the posted group and puts its fields on the document; people must be the project's. */
    private static JSONObject signin(Call c, JSONObject project, JSONObject signin) {
        JSONObject json = c.json;
        String name = json.getString("name");
        List<Long> userIds = People.resolveAll(json.get("userArray"));
        JSONArray times = json.getJSONArray("timeArray");
        JSONArray days = json.getJSONArray("weekdayArray");
        if (name == null || name.trim().isEmpty()) {
            throw Fail.business("请输入考勤组名称");
        } else if (userIds.isEmpty()) {
            throw Fail.business("请选择考勤人员");
        } else if (times == null || times.size() != 2 && times.size() != 4) {
            throw Fail.business("请选择考勤时间");
        } else if (days == null || days.isEmpty()) {
            throw Fail.business("请选择考勤日期");
        }
        for (long uid : userIds) {
            if (Orgs.member(c.store, "project", project.getLongValue("projectId"), uid) == null) {
                throw Fail.business("考勤人员不是项目成员");
            }
        }
        signin.put("projectId", project.getLongValue("projectId"));
        signin.put("name", name.trim());
        signin.put("notify", json.getBooleanValue("notify"));
        signin.put("timeArray", times);
        signin.put("weekdayArray", days);
        signin.put("locationArray", json.getJSONArray("locationArray"));
        JSONArray ids = new JSONArray();
        ids.addAll(userIds);
        signin.put("userIds", ids);
        return signin;
    }
}
