// Part of the stand-in for obratra-server: companies (create, join, members' departments and names, departments, the address book, its projects, my companies).
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Family "contact": the company's address book {contactId, companyId, nickName, phone, department}. */
public class CompanyApi implements StandInServer.Module {

    @Override
    public void register(StandInServer s) {
        // Form: name, category, type, nickName (the creator's name in the company) and the place.
        s.route("/company/add/v1", c -> {
            // c.uid() runs before the form is read, so a caller without a known sid gets unlogin
            // before any name check happens.
            long uid = c.uid();
            // The form is cloned and nickName is taken out of the clone, so the creator's name in
            // the company is not stored on the company document; it is set on the creator's
            // membership below.
            JSONObject company = c.json.clone();
            String nickName = (String) company.remove("nickName");
            // A missing name, or one made only of spaces such as "  ", fails with a business error
            // before anything is created.
            if (company.getString("name") == null || company.getString("name").trim().isEmpty()) {
                throw Fail.business("请输入公司名称");
            }
            Orgs.createCompany(c.store, uid, company);
            // The companyId read here and in the reply comes from the same object handed to
            // createCompany, after that call has run.
            Orgs.member(c.store, "company", company.getLongValue("companyId"), uid).put("nickName", nickName);
            return Call.wrap("companyId", company.getLongValue("companyId"));
        });

        // Join form: department, comment.
        s.route("/company/user/add/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            // A second join by the same user is refused instead of adding another membership.
            if (Orgs.member(c.store, "company", company.getLongValue("companyId"), c.uid()) != null) {
                throw Fail.business("您已经是公司成员");
            }
            JSONObject member = Orgs.addMember(c.store, "company", company.getLongValue("companyId"), c.uid(), false);
            // The join form's department is stored as sent; it is not checked against the
            // company's departmentArray here, unlike in fields.
            member.put("department", c.json.getString("department"));
            member.put("comment", c.json.getString("comment"));
            return null;
        });

        // A member renames himself; an admin also sets anyone's department.
        s.route("/company/user/update/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            // The caller must be a member. The target is given by userId, and falls back to the
            // caller when userId is absent, 0 or negative.
            JSONObject self = Orgs.requireMember(c, "company", company.getLongValue("companyId"));
            long userId = c.json.getLongValue("userId") > 0 ? c.json.getLongValue("userId") : c.uid();
            JSONObject member = Orgs.member(c.store, "company", company.getLongValue("companyId"), userId);
            if (member == null) {
                throw Fail.business("成员不存在");
            }
            // containsKey is used, so a department key sent as null still counts and clears the
            // member's department, and only an admin may do it.
            if (c.json.containsKey("department")) {
                if (!self.getBooleanValue("admin")) {
                    throw Fail.business("只有公司管理员可以操作");
                }
                member.put("department", c.json.getString("department"));
            }
            // The department and name checks run in order, and a Fail thrown at the name step does
            // not undo a department already put.
            if (c.json.containsKey("nickName")) {
                // This compares the two looked-up membership documents by reference, not by
                // userId, so only a rename of one's own membership gets past it.
                if (member != self) {
                    throw Fail.denied();
                }
                member.put("nickName", c.json.getString("nickName"));
            }
            return null;
        });

        s.route("/user/company/list/v1", c -> {
            JSONArray companyArray = new JSONArray();
            // Each of the caller's company memberships gives one entry, made by Orgs.view from the
            // company stored under the membership's orgId.
            for (JSONObject m : Orgs.memberships(c.store, "company", c.uid())) {
                companyArray.add(Orgs.view(c, c.store.get("company", m.getLongValue("orgId"))));
            }
            return Call.wrap("companyArray", companyArray);
        });

        // The people of the project a company check is made on.
        s.route("/company/check/executor/list/v1", c -> {
            c.user();
            // Only a valid sid is needed here. There is no company or project membership check,
            // and a missing or zero projectId answers invalid through c.id.
            return Orgs.people(c, "project", c.id("projectId"), null, null, java.util.Collections.emptyList());
        });

        // The projects the company takes part in, with the number of its people in each.
        s.route("/company/project/list/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            long companyId = company.getLongValue("companyId");
            Orgs.requireMember(c, "company", companyId);
            JSONArray projectList = new JSONArray();
            // Every project is scanned, and a project is kept when projectCompany finds this
            // company in it.
            for (JSONObject project : c.store.find("project", p -> Orgs.projectCompany(p, companyId) != null)) {
                JSONObject item = Orgs.view(c, project);
                // The count covers only project memberships tagged with this companyId. For
                // example, 5 project members of whom 3 came through this company give
                // projectUserCount 3.
                item.put("projectUserCount", c.store.find("member", m -> "project".equals(m.getString("orgType"))
                        && m.getLongValue("orgId") == project.getLongValue("projectId") && m.getLongValue("companyId") == companyId).size());
                projectList.add(item);
            }
            return Call.wrap("projectList", projectList);
        });

        registerDepartments(s);
        registerContacts(s);
    }

    /* Departments: names in the company's departmentArray; members and contacts follow a rename or deletion. */
    private static void registerDepartments(StandInServer s) {
        // Any member may read the list, and the company's own array is returned as it stands.
        s.route("/company/department/list/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireMember(c, "company", company.getLongValue("companyId"));
            return Call.wrap("departmentArray", company.getJSONArray("departmentArray"));
        });

        s.route("/company/department/add/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireAdmin(c, "company", company.getLongValue("companyId"));
            // newDepartment trims and checks the name, so " 工程部 " is added as "工程部", and a second
            // "工程部" is refused.
            company.getJSONArray("departmentArray").add(newDepartment(company, c.json.getString("name")));
            return null;
        });

        s.route("/company/department/update/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireAdmin(c, "company", company.getLongValue("companyId"));
            JSONArray departments = company.getJSONArray("departmentArray");
            String oldName = c.json.getString("oldName");
            // oldName must match an entry exactly, since it is not trimmed.
            if (!departments.contains(oldName)) {
                throw Fail.business("部门不存在");
            }
            // newDepartment refuses any name already in the list, so renaming a department to its
            // own name fails too.
            String newName = newDepartment(company, c.json.getString("newName"));
            // The entry is replaced at its index, so the order of departments stays the same;
            // setDepartment then moves members and contacts from oldName to newName.
            departments.set(departments.indexOf(oldName), newName);
            setDepartment(c, company, oldName, newName);
            return null;
        });

        s.route("/company/department/delete/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireAdmin(c, "company", company.getLongValue("companyId"));
            String name = c.json.getString("name");
            // Removing a name that is not in the array leaves the array unchanged. Members and
            // contacts in the removed department are then set to null.
            company.getJSONArray("departmentArray").remove(name);
            setDepartment(c, company, name, null);
            return null;
        });
    }

    private static String newDepartment(JSONObject company, String name) {
        if (name == null || name.trim().isEmpty()) {
            throw Fail.business("请输入部门名称");
        }
        // The duplicate check uses the trimmed name, the same text that is returned and stored.
        if (company.getJSONArray("departmentArray").contains(name.trim())) {
            throw Fail.business("该部门已经存在");
        }
        return name.trim();
    }

    private static void setDepartment(Call c, JSONObject company, String from, String to) {
        long companyId = company.getLongValue("companyId");
        // The member list is copied into a new ArrayList before the company's contacts are
        // appended, so the list Orgs.members returned is not grown.
        List<JSONObject> docs = new ArrayList<>(Orgs.members(c.store, "company", companyId));
        docs.addAll(c.store.find("contact", d -> d.getLongValue("companyId") == companyId));
        for (JSONObject doc : docs) {
            // Only exact name matches are changed, and a to of null clears the department.
            if (from.equals(doc.getString("department"))) {
                doc.put("department", to);
            }
        }
    }

    /* The address book: any member reads and adds, an admin deletes. */
    private static void registerContacts(StandInServer s) {
        s.route("/company/contact/list/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            long companyId = company.getLongValue("companyId");
            JSONObject member = Orgs.requireMember(c, "company", companyId);
            List<JSONObject> contacts = new ArrayList<>();
            for (JSONObject contact : c.store.find("contact", d -> d.getLongValue("companyId") == companyId)) {
                contacts.add(contact(c, contact));
            }
            // Contacts are ordered by index letter. List.sort is stable, so contacts that share a
            // letter keep the order find gave them.
            contacts.sort((a, b) -> a.getString("letter").compareTo(b.getString("letter")));
            JSONObject acl = new JSONObject();
            acl.put("canAdd", true);
            // Every member may add contacts, but canDelete is true only for a company admin, which
            // matches the requireAdmin check on delete.
            acl.put("canDelete", member.getBooleanValue("admin"));
            JSONObject data = Call.wrap("contactArray", contacts);
            data.put("acl", acl);
            return data;
        });

        s.route("/company/contact/info/v1", c -> {
            JSONObject contact = c.store.get("contact", c.id("contactId"));
            // An unknown contactId answers with empty data rather than a Fail, and membership is
            // checked only once the contact is found.
            if (contact == null) {
                return null;
            }
            Orgs.requireMember(c, "company", contact.getLongValue("companyId"));
            return Call.wrap("contact", contact(c, contact));
        });

        // Form: nickName, phone (the text of a number), department.
        s.route("/company/contact/add/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireMember(c, "company", company.getLongValue("companyId"));
            c.store.add("contact", "contactId", fields(c.json, company, c.json.getString("nickName"), c.json.getString("phone")));
            return null;
        });

        s.route("/company/contact/update/v1", c -> {
            JSONObject contact = c.store.get("contact", c.id("contactId"));
            if (contact == null) {
                throw Fail.business("通讯录已经被删除");
            }
            // The company comes from the stored contact's companyId, not from the request, so a
            // contact cannot be moved to another company.
            JSONObject company = c.store.get("company", contact.getLongValue("companyId"));
            Orgs.requireMember(c, "company", company.getLongValue("companyId"));
            // putAll replaces all four fields made by fields. An update that leaves out phone or
            // department clears it, and companyId is written back unchanged.
            contact.putAll(fields(c.json, company, c.json.getString("nickName"), c.json.getString("phone")));
            return null;
        });

        // contactArray [{contactName, mobile}] into one department.
        s.route("/company/contact/import/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireMember(c, "company", company.getLongValue("companyId"));
            // Each entry goes into the one department given at the top level of the form. If an
            // entry has a blank contactName, the call fails at that entry, and the entries already
            // added stay in the store.
            for (Object o : c.json.getJSONArray("contactArray")) {
                JSONObject item = (JSONObject) o;
                c.store.add("contact", "contactId", fields(c.json, company, item.getString("contactName"), item.getString("mobile")));
            }
            return null;
        });

        s.route("/company/contact/delete/v1", c -> {
            JSONObject company = Orgs.org(c, "company");
            Orgs.requireAdmin(c, "company", company.getLongValue("companyId"));
            for (Object id : c.json.getJSONArray("contactIdArray")) {
                // Each id must be a JSON number. Unknown ids, and ids of another company's
                // contacts, are skipped without error.
                JSONObject contact = c.store.get("contact", ((Number) id).longValue());
                if (contact != null && contact.getLongValue("companyId") == company.getLongValue("companyId")) {
                    c.store.remove("contact", contact.getLongValue("contactId"));
                }
            }
            return null;
        });
    }

    private static JSONObject fields(JSONObject json, JSONObject company, String nickName, String phone) {
        if (nickName == null || nickName.trim().isEmpty()) {
            throw Fail.business("请输入姓名");
        }
        String department = json.getString("department");
        // A null or empty department is allowed and stored as sent. Any other department must
        // match an existing name exactly.
        if (department != null && !department.isEmpty() && !company.getJSONArray("departmentArray").contains(department)) {
            throw Fail.business("部门不存在");
        }
        JSONObject contact = new JSONObject();
        contact.put("companyId", company.getLongValue("companyId"));
        contact.put("nickName", nickName.trim());
        // Everything except digits and '+' is stripped, so "+86 138-0000 0000" is stored as
        // "+8613800000000".
        contact.put("phone", phone == null ? null : phone.replaceAll("[^0-9+]", ""));
        contact.put("department", department);
        return contact;
    }

    /** A contact as shown: its index letter, the registered user whose mobile is its phone, and whether there is one (exist). */
    private static JSONObject contact(Call c, JSONObject contact) {
        // The view is a clone, so the letter, user and exist fields added below stay off the
        // stored contact.
        JSONObject view = contact.clone();
        view.put("letter", People.letter(contact.getString("nickName")));
        String phone = contact.getString("phone");
        // The match is an exact string comparison with the stripped phone, so "+8613800000000"
        // does not match a user whose mobile is "13800000000".
        JSONObject user = phone == null ? null : c.store.first("user", u -> phone.equals(u.getString("mobile")));
        view.put("user", user == null ? null : c.person(user.getLongValue("userId")));
        view.put("exist", user != null);
        return view;
    }
}
