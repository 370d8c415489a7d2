// Part of the stand-in for obratra-server: org-scoped records (tasks, approvals, checks, notices, certificates, ...), their feedback threads and the to-do fan-out.
package com.obratra.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Org-scoped records, one table row per family and org scope (the table is in register()):
 * <pre>
 *   row(s, "/company/task", "task", "taskId", "task", "taskArray", "任务").executor("fuzeren").copy("chaosong")
 * </pre>
 * prefix "/company/&lt;name&gt;" or "/project/&lt;name&gt;" (scope key companyId or projectId, sent by the client);
 * family: the store family, also the appName of feedback and to-dos. A family is shared by its project and
 * company rows, so a call routed by id works from either path. idKey; wrap: the info reply's key ("object"
 * for project rows); list: the list reply's key; label: the app's name in pushes. A row serves
 *   prefix/add/v1           the posted form stored as sent, plus ownerId, createTime, orgType, orgId, and
 *                           executorIds / copyIds resolved from the people fields named by executor() / copy()
 *   prefix/info/v1          {wrap: view, or nothing once deleted}; the viewer has now read it
 *   prefix/update/v1        merges the posted keys (owner or org admin)
 *   prefix/delete/v1        owner or org admin; removed, or kept as operateState "delete" with keepDeleted()
 *   prefix/feedbackList/v1  {feedbackArray} of the record named by idKey
 *   /org/user/name/list/v1  (or list(path)) paged {listKey: views, nextIndex}, newest first, by relation type
 *                           owner | executor | copy | all or none (all: what the viewer may see)
 * A view is a copy with owner, executorArray, copyArray as people, acl{canDelete, canUpdate}, appState ("" once
 * the viewer has read the latest change, else "create" or "update"), feedbackArray, and at any depth fileId ->
 * url, smallUrl, middleUrl, size; previewId -> previewUrl; fieldAudioId -> fieldAudioUrl; fileName URL-encoded.
 * visibleType (public | private | include | exclude) with userInfoArray, as JPrivacyEditView sends them, limits "all".
 * Hooks, set on the row: workflow(state) makes update {id, passed} the executor-then-owner workflow (task,
 * check); forms(row) makes a row the approval process (kinds of add, operate, order); route(suffix, handler)
 * adds or replaces a path under the prefix; filter(...) narrows lists; decorate(...) adds computed keys to views; notify(...) names who gets the
 * to-do (default: executors and copies); items(...) keeps an array's elements as sub-records with their own
 * info and feedback (check items). changed(...) after every change marks the record unread for all but the
 * actor and fans out: one "todo" document {userId, orgType, orgId, appName, appId, updateTime, changeId, text} per person
 * notified (the rows of /app/message/list/v1; a row whose record is gone is dropped), the push
 * /push/app/message {msg{appName, orgId, orgName, orgType, title, content, count}}, and the counts: appCount
 * of /user/count/v1 (to-dos unread) and /user/app/countByAppName/v1 (unread records per relation type).
 * The to-dos make the inbox /app/message/list/v1 (see inbox()); seal(row) makes a row the concealed-work
 * notices' sign-off.
 * Feedback: family "feedback" {feedbackId, appName, appId, userId, type, ...the posted content}, posted by
 * /feedback/add{Text,Img,Media,Audio,File}/v1 (reply {object: view}), pushed as /push/app/feedback to the
 * record's people; the records a user fed back on make the follow list.
 */
public class Records implements StandInServer.Module {

    private static final String[] Types = {"owner", "executor", "copy", "all"};

    /** The table's rows by orgType/family, e.g. "project/task" (item rows too). */
    static final Map<String, Row> Rows = new HashMap<>();

    /** The names the to-do's sub-object gives record keys (appName.key). */
    private static final Map<String, String> Aliases = Map.of("form.type", "formType", "check.location", "point");

    @Override
    public void register(StandInServer s) {
        row(s, "/company/task", "task", "taskId", "task", "taskArray", "任务").executor("fuzeren").copy("chaosong")
                .keepDeleted().workflow("finished");
        row(s, "/project/task", "task", "taskId", "object", "list", "任务").executor("fuzeren").copy("chaosong")
                .keepDeleted().workflow("finished");
        forms(row(s, "/company/form", "form", "formId", "form", "formArray", "审批"));
        forms(row(s, "/project/form", "form", "formId", "object", "list", "审批"));
        row(s, "/company/check", "check", "checkId", "check", "checkArray", "检查").executor("fuzeren").copy("chaosong")
                .keepDeleted().workflow("finished")
                .items("checkItemArray", "/company/checkItem", "check_item", "checkItemId", "checkItem");
        row(s, "/project/check", "check", "checkId", "object", "list", "检查").executor("fuzeren").copy("chaosong")
                .keepDeleted().workflow("finished")
                .items("checkItemArray", "/project/checkItem", "check_item", "checkItemId", "object");
        row(s, "/company/bulletin", "bulletin", "bulletinId", "bulletin", "bulletinArray", "公告").executor("fuzeren", "chaosong");
        row(s, "/project/bulletin", "bulletin", "bulletinId", "object", "list", "公告").executor("fuzeren", "chaosong");
        seal(row(s, "/project/seal", "seal", "sealId", "object", "list", "隐蔽").executor("fuzeren").copy("chaosong").keepDeleted());
        Row cert = row(s, "/company/certificate", "certificate", "certificateId", "certificate", "certificateArray", "证书")
                .decorate((c, v) -> v.put("readState", v.getString("appState").isEmpty()));
        // The tags of all the certificates the viewer may see, and those with the asked tag.
        s.route("/company/user/certificate/list/v1", c -> {
            String tag = c.json.getString("tag");
            Set<String> tags = new LinkedHashSet<>();
            JSONArray certificates = new JSONArray();
            for (JSONObject r : cert.records(c, null)) {
                String t = r.getString("tag");
                if (t != null && !t.isEmpty()) tags.add(t);
                if (tag == null || tag.equals(t)) certificates.add(cert.view(c, r));
            }
            JSONObject data = Call.wrap("tagArray", new JSONArray(new ArrayList<>(tags)));
            data.put("certificateArray", certificates);
            return data;
        });

        feedback(s);
        inbox(s);
        s.counter("appCount", uid -> s.store.find("todo", t -> t.getLongValue("userId") == uid
                && unread(s.store.get(t.getString("appName"), t.getLongValue("appId")), uid)).size());
        s.route("/user/app/countByAppName/v1", c -> {
            long uid = c.uid();
            long orgId = c.json.getLongValue("orgId");
            JSONArray counts = new JSONArray();
            for (String type : Types) {
                JSONObject count = Call.wrap("type", type);
                count.put("count", c.store.find(c.json.getString("appName"), r -> r.getLongValue("orgId") == orgId
                        && unread(r, uid) && related(c, r, type, uid)).size());
                counts.add(count);
            }
            return Call.wrap("countArray", counts);
        });

        // Project apps: material orders, tests, notes, exhibits, exposures, documents, the material ledger.
        kinds(row(s, "/project/material", "material", "materialId", "object", "list", "材料").executor("fuzeren").copy("chaosong"), "type", "materialType");
        kinds(row(s, "/project/test", "test", "testId", "test", "list", "试验").keepDeleted(), "testType");
        row(s, "/project/note", "note", "noteId", "object", "list", "手记").decorate(Records::rich);
        row(s, "/project/show", "show", "showId", "object", "list", "展示").decorate(Records::rich);
        row(s, "/project/problem", "problem", "problemId", "object", "list", "曝光").decorate((c, v) -> {
            rich(c, v);
            // An anonymous exposure names its poster to himself only.
            if (v.getBooleanValue("anonymous") && v.getLongValue("ownerId") != c.uid()) v.keySet().removeAll(List.of("owner", "ownerId"));
        });
        for (String prefix : Folders.keySet()) files(s, prefix);
        ledger(s);
    }

    /** A new table row; its routes are registered now, its hooks may be set after. */
    public static Row row(StandInServer s, String prefix, String family, String idKey, String wrap, String listKey, String label) {
        return new Row(s, prefix, family, idKey, wrap, listKey, label, true);
    }

    public static class Row {
        public final String prefix, family, idKey, wrap, listKey, label, orgType, scopeKey;
        final StandInServer s;
        final List<String> executorFields = new ArrayList<>(), copyFields = new ArrayList<>();
        boolean keepDeleted;
        BiPredicate<Call, JSONObject> filter = (c, r) -> true;
        BiConsumer<Call, JSONObject> decorate = (c, v) -> { };
        Function<JSONObject, Collection<Long>> notify = r -> { Set<Long> ids = new LinkedHashSet<>(ids(r, "executorIds")); ids.addAll(ids(r, "copyIds")); return ids; };
        final List<Row> items = new ArrayList<>();
        String itemsKey;

        Row(StandInServer s, String prefix, String family, String idKey, String wrap, String listKey, String label, boolean all) {
            this.s = s;
            this.prefix = prefix;
            this.family = family;
            this.idKey = idKey;
            this.wrap = wrap;
            this.listKey = listKey;
            this.label = label;
            this.orgType = prefix.split("/")[1];
            this.scopeKey = orgType + "Id";
            Rows.put(orgType + "/" + family, this);
            s.route(prefix + "/info/v1", c -> {
                JSONObject r = c.store.get(family, c.json.getLongValue(idKey));
                if (r == null || r.getBooleanValue("deleted")) return null;
                readBy(r).add(c.uid());
                return Call.wrap(wrap, view(c, r));
            });
            s.route(prefix + "/feedbackList/v1", c -> Call.wrap("feedbackArray", feedbackOf(c, family, c.id(idKey))));
            if (!all) return;
            s.route(prefix + "/add/v1", c -> Call.wrap(idKey, add(c, c.json.clone()).get(idKey)));
            s.route(prefix + "/update/v1", c -> {
                JSONObject r = manage(c);
                r.putAll(c.json);
                people(r);
                changed(c, this, r, "更新了");
                return null;
            });
            s.route(prefix + "/delete/v1", c -> {
                JSONObject r = manage(c);
                if (keepDeleted) {
                    r.put("deleted", true);
                    r.put("operateState", "delete");
                    changed(c, this, r, "删除了");
                } else {
                    c.store.remove(family, r.getLongValue(idKey));
                    for (JSONObject t : c.store.find("todo", t -> family.equals(t.getString("appName")) && t.getLongValue("appId") == r.getLongValue(idKey))) {
                        c.store.remove("todo", t.getLongValue("todoId"));
                    }
                }
                return null;
            });
            list("/" + orgType + "/user/" + prefix.split("/")[2] + "/list/v1");
        }

        public Row executor(String... fields) {
            Collections.addAll(executorFields, fields);
            return this;
        }

        public Row copy(String... fields) {
            Collections.addAll(copyFields, fields);
            return this;
        }

        public Row keepDeleted() {
            keepDeleted = true;
            return this;
        }

        public Row filter(BiPredicate<Call, JSONObject> filter) {
            this.filter = filter;
            return this;
        }

        public Row decorate(BiConsumer<Call, JSONObject> decorate) {
            this.decorate = decorate;
            return this;
        }

        public Row notify(Function<JSONObject, Collection<Long>> notify) {
            this.notify = notify;
            return this;
        }

        public Row route(String suffix, StandInServer.Handler handler) {
            s.route(prefix + suffix, handler);
            return this;
        }

        /**
         * update {id, passed}: an executor marks the record done (state), then the owner confirms it: "passed".
         */
        public Row workflow(String state) {
            return route("/update/v1", c -> {
                JSONObject r = c.store.get(family, c.id(idKey));
                if (r == null || r.getBooleanValue("deleted")) throw Fail.business(label + "已被删除");
                String now = r.getString("operateState");
                boolean owner = r.getLongValue("ownerId") == c.uid();
                boolean executor = ids(r, "executorIds").contains(c.uid());
                if ("passed".equals(now)) throw Fail.business(label + "已完成, 不可修改");
                if (executor && !state.equals(now)) r.put("operateState", state);
                else if (owner && (state.equals(now) || ids(r, "executorIds").isEmpty())) r.put("operateState", "passed");
                else if (owner) throw Fail.business("负责人尚未完成, 不能确认");
                else if (executor) throw Fail.business("等待发布人确认");
                else throw Fail.denied();
                changed(c, this, r, "更新了");
                return null;
            });
        }

        /** Lists under another path than /org/user/name/list/v1. */
        public Row list(String path) {
            s.route(path, c -> {
                List<JSONObject> views = new ArrayList<>();
                for (JSONObject r : records(c, c.json.getString("type"))) views.add(view(c, r));
                return c.page(new JSONObject(), listKey, views);
            });
            return this;
        }

        /** Each element of the array key gets an id and is kept as a record of the sub-row too (info, feedback). */
        public Row items(String key, String prefix, String family, String idKey, String wrap) {
            itemsKey = key;
            items.add(new Row(s, prefix, family, idKey, wrap, null, label, false));
            return this;
        }

        /** Stores the posted form as a new record of the caller's and fans it out. */
        public JSONObject add(Call c, JSONObject r) {
            r.put("ownerId", c.uid());
            r.put("orgType", orgType);
            r.put("orgId", c.id(scopeKey));
            people(r);
            c.store.add(family, idKey, r);
            JSONArray elements = itemsKey == null ? null : r.getJSONArray(itemsKey);
            for (int i = 0; elements != null && i < elements.size(); i++) {
                Row sub = items.get(0);
                JSONObject item = elements.getJSONObject(i);
                JSONObject doc = item.clone();
                for (String k : new String[]{"ownerId", "orgType", "orgId", "executorIds", "copyIds", idKey}) doc.put(k, r.get(k));
                item.put(sub.idKey, c.store.add(sub.family, sub.idKey, doc).get(sub.idKey));
            }
            changed(c, this, r, "发布了");
            return r;
        }

        void people(JSONObject r) {
            r.put("executorIds", resolve(r, executorFields));
            r.put("copyIds", resolve(r, copyFields));
        }

        /** The record the request names, for its owner or an org admin. */
        JSONObject manage(Call c) {
            JSONObject r = c.store.get(family, c.id(idKey));
            if (r == null || r.getBooleanValue("deleted")) throw Fail.business(label + "已被删除");
            if (!acl(c, r)) throw Fail.denied();
            return r;
        }

        /** The records of the org the request names, newest first, of the relation type (null: all the viewer may see). */
        public List<JSONObject> records(Call c, String type) {
            long uid = c.uid();
            long orgId = c.json.getLongValue(scopeKey);
            List<JSONObject> found = c.store.find(family, r -> orgType.equals(r.getString("orgType")) && r.getLongValue("orgId") == orgId
                    && (keepDeleted || !r.getBooleanValue("deleted")) && related(c, r, type, uid) && filter.test(c, r));
            Collections.reverse(found);
            return found;
        }

        /** The record as the viewer sees it; see the class comment. */
        public JSONObject view(Call c, JSONObject r) {
            long uid = c.uid();
            JSONObject v = JSON.parseObject(r.toJSONString());
            expand(c, v);
            v.put("owner", c.person(r.getLongValue("ownerId")));
            v.put("executorArray", persons(c, ids(r, "executorIds")));
            v.put("copyArray", persons(c, ids(r, "copyIds")));
            JSONObject acl = Call.wrap("canDelete", acl(c, r));
            acl.put("canUpdate", acl(c, r));
            v.put("acl", acl);
            v.put("appState", readBy(r).contains(uid) ? "" : r.getBooleanValue("updated") ? "update" : "create");
            v.put("feedbackArray", feedbackOf(c, family, r.getLongValue(idKey)));
            decorate.accept(c, v);
            return v;
        }
    }

    /** After a change by the caller: unread for everyone else, a to-do and a push for each person notified. */
    static void changed(Call c, Row row, JSONObject r, String verb) {
        long actor = c.uid();
        JSONArray readBy = new JSONArray();
        readBy.add(actor);
        r.put("readBy", readBy);
        r.put("updated", !"发布了".equals(verb));
        r.put("updateTime", System.currentTimeMillis());
        Set<Long> to = new LinkedHashSet<>(row.notify.apply(r));
        if (r.getBooleanValue("updated")) to.add(r.getLongValue("ownerId"));
        to.remove(actor);
        String orgType = r.getString("orgType");
        JSONObject org = c.store.get(orgType, r.getLongValue("orgId"));
        for (long uid : to) {
            JSONObject todo = c.store.first("todo", t -> t.getLongValue("userId") == uid && row.family.equals(t.getString("appName"))
                    && t.getLongValue("appId") == r.getLongValue(row.idKey));
            if (todo == null) {
                todo = Call.wrap("userId", uid);
                todo.put("orgType", orgType);
                todo.put("orgId", r.getLongValue("orgId"));
                todo.put("appName", row.family);
                todo.put("appId", r.getLongValue(row.idKey));
                c.store.add("todo", "todoId", todo);
            }
            todo.put("updateTime", r.getLongValue("updateTime"));
            todo.put("changeId", c.store.nextId());
            todo.put("text", c.user().getString("nickName") + verb + row.label);
            JSONObject msg = Call.wrap("appName", row.family);
            msg.put("orgId", r.getLongValue("orgId"));
            msg.put("orgType", orgType);
            msg.put("orgName", org == null ? null : org.getString("name"));
            msg.put("title", msg.getString("orgName"));
            msg.put("content", todo.getString("text"));
            msg.put("count", c.server.count("appCount", uid));
            c.push(uid, "/push/app/message", Call.wrap("msg", msg));
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Task and check workflow; the approval process
     * -------------------------------------------------------------------------------------------*/

    /**
     * Approvals: add{Common, Purchase, ...} store the kind as type; the approvers of shenpiList act one after
     * another, those of huiqianList at any time; operate {formId, result} records the viewer's result; the
     * first "failed", or the last "passed", finishes the form with that result. Views carry processArray and
     * parallelProcessArray as people with result, resultName and operateTime, operation (the viewer may act
     * now), and executorArray: those whose turn it is. The executor list's operated: the viewer has acted
     * (true) or may act now (false).
     */
    public static Row forms(Row row) {
        for (String kind : new String[]{"Common", "Purchase", "Reimburse", "Reception", "Leave", "Travel", "Goout"}) {
            row.route("/add" + kind + "/v1", c -> {
                JSONObject form = c.json.clone();
                form.put("type", kind.toLowerCase());
                form.put("processArray", steps(form.get("shenpiList")));
                form.put("parallelProcessArray", steps(form.get("huiqianList")));
                form.put("finished", false);
                return Call.wrap("formId", row.add(c, form).get("formId"));
            });
        }
        row.executor("shenpiList", "huiqianList").copy("chaosongList");
        row.notify(r -> { Set<Long> ids = new LinkedHashSet<>(turn(r)); ids.addAll(ids(r, "copyIds")); return ids; });
        row.filter((c, r) -> !"executor".equals(c.json.getString("type")) || !c.json.containsKey("operated")
                || (c.json.getBooleanValue("operated") ? acted(r, c.uid()) : turn(r).contains(c.uid())));
        row.decorate((c, v) -> {
            JSONObject r = c.store.get("form", v.getLongValue("formId"));
            v.put("operation", turn(r).contains(c.uid()));
            v.put("executorArray", persons(c, turn(r)));
            for (String key : new String[]{"processArray", "parallelProcessArray"}) {
                for (Object o : v.getJSONArray(key)) {
                    JSONObject step = (JSONObject) o;
                    step.putAll(c.person(step.getLongValue("userId")));
                    String result = step.getString("result");
                    step.put("resultName", "passed".equals(result) ? "已同意" : "failed".equals(result) ? "已拒绝"
                            : turn(r).contains(step.getLongValue("userId")) ? "审批中" : "等待审批");
                }
            }
        });
        row.keepDeleted().route("/operate/v1", c -> {
            JSONObject r = c.store.get("form", c.id("formId"));
            String result = c.json.getString("result");
            if (r == null || r.getBooleanValue("deleted")) throw Fail.business("单据已被发起人删除");
            if (current(r, c.uid()) == null) throw Fail.business("当前不是您审批");
            if (!"passed".equals(result) && !"failed".equals(result)) throw Fail.invalid();
            JSONObject step = current(r, c.uid());
            step.put("result", result);
            step.put("operateTime", System.currentTimeMillis());
            if ("failed".equals(result) || turn(r).isEmpty()) {
                r.put("finished", true);
                r.put("result", result);
                r.put("operateState", result);
            }
            changed(c, row, r, "审批了");
            return null;
        });
        return row;
    }

    private static JSONArray steps(Object people) {
        JSONArray steps = new JSONArray();
        for (long uid : People.resolveAll(people)) {
            JSONObject step = Call.wrap("userId", uid);
            step.put("operateTime", 0);
            steps.add(step);
        }
        return steps;
    }

    /** The viewer's step to act on now: the first sequential one without a result, or a parallel one without; else null. */
    private static JSONObject current(JSONObject r, long uid) {
        if (r.getBooleanValue("finished")) return null;
        for (Object o : r.getJSONArray("processArray")) {
            JSONObject step = (JSONObject) o;
            if (step.getString("result") == null) {
                if (step.getLongValue("userId") == uid) return step;
                break;
            }
        }
        for (Object o : r.getJSONArray("parallelProcessArray")) {
            JSONObject step = (JSONObject) o;
            if (step.getString("result") == null && step.getLongValue("userId") == uid) return step;
        }
        return null;
    }

    /** Who may act on the form now. */
    private static List<Long> turn(JSONObject r) {
        Set<Long> ids = new LinkedHashSet<>(ids(r, "executorIds"));
        ids.removeIf(uid -> current(r, uid) == null);
        return new ArrayList<>(ids);
    }

    private static boolean acted(JSONObject r, long uid) {
        for (String key : new String[]{"processArray", "parallelProcessArray"}) {
            for (Object o : r.getJSONArray(key)) {
                if (((JSONObject) o).getLongValue("userId") == uid && ((JSONObject) o).getString("result") != null) return true;
            }
        }
        return false;
    }

    /**
     * Concealed-work notices: update {sealId, passed} by an acceptor (executor) adds the viewer to passUserIds;
     * once every acceptor has agreed the notice is "passed". Views carry passUserArray as people.
     * /seal/template/v1 {sealId}: {template: the notice's location and content with their voice notes}, which
     * a check is started from.
     */
    public static Row seal(Row row) {
        row.s.route("/seal/template/v1", c -> {
            JSONObject r = c.store.get("seal", c.id("sealId"));
            if (r == null || r.getBooleanValue("deleted")) throw Fail.business("隐蔽通知已被删除");
            JSONObject template = pick(r, "location", "locationAudioId", "locationAudioTime", "content", "contentAudioId", "contentAudioTime");
            expand(c, template);
            return Call.wrap("template", template);
        });
        row.decorate((c, v) -> v.put("passUserArray", persons(c, ids(v, "passUserIds"))));
        return row.route("/update/v1", c -> {
            JSONObject r = c.store.get("seal", c.id("sealId"));
            if (r == null || r.getBooleanValue("deleted")) throw Fail.business("隐蔽通知已被删除");
            if (!ids(r, "executorIds").contains(c.uid())) throw Fail.denied();
            if (ids(r, "passUserIds").contains(c.uid())) throw Fail.business("您已同意隐蔽");
            if (!r.containsKey("passUserIds")) r.put("passUserIds", new JSONArray());
            r.getJSONArray("passUserIds").add(c.uid());
            if (ids(r, "passUserIds").containsAll(ids(r, "executorIds"))) r.put("operateState", "passed");
            changed(c, row, r, "同意了");
            return null;
        });
    }

    /* ---------------------------------------------------------------------------------------------
     * To-do inbox and followed records
     * -------------------------------------------------------------------------------------------*/

    /**
     * /app/message/list/v1 {orgId}: the viewer's to-dos of the org, latest change first, each its record's
     * view with appName, appId, and the view again under the appName (keys also named as Aliases says);
     * operateCount: the to-dos unread; followCount: others' feedback unseen on the records followed. Feeding
     * back on a record follows it ("follow" {userId, orgId, appName, appId, readId}): /user/app/followList/v1
     * {orgId} lists them likewise with count (others' feedback after readId) and updateTime (the last
     * feedback's); follow/read {orgId, appIdArray, or none for all} and unfollow {appIdArray}.
     */
    private static void inbox(StandInServer s) {
        s.route("/app/message/list/v1", c -> {
            List<JSONObject> todos = c.store.find("todo", t -> t.getLongValue("userId") == c.uid() && t.getLongValue("orgId") == c.json.getLongValue("orgId"));
            todos.sort(Comparator.comparing(t -> -t.getLongValue("updateTime")));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : todos) {
                JSONObject entry = entry(c, t);
                if (entry != null) list.add(entry);
            }
            return counts(c, c.page(new JSONObject(), "list", list));
        });
        s.route("/user/app/followList/v1", c -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : follows(c)) {
                JSONObject entry = entry(c, f);
                if (entry == null) continue;
                List<JSONObject> thread = thread(c, f.getString("appName"), f.getLongValue("appId"));
                entry.put("count", unseen(c, f));
                entry.put("updateTime", thread.get(thread.size() - 1).getLongValue("createTime"));
                list.add(entry);
            }
            list.sort(Comparator.comparing(e -> -e.getLongValue("updateTime")));
            return counts(c, Call.wrap("list", list));
        });
        s.route("/user/app/follow/read/v1", c -> {
            List<Long> only = ids(c.json, "appIdArray");
            for (JSONObject f : follows(c)) {
                if (!c.json.containsKey("appIdArray") || only.contains(f.getLongValue("appId"))) f.put("readId", c.store.nextId());
            }
            return null;
        });
        s.route("/user/app/unfollow/v1", c -> {
            List<Long> only = ids(c.json, "appIdArray");
            for (JSONObject f : c.store.find("follow", f -> f.getLongValue("userId") == c.uid() && only.contains(f.getLongValue("appId")))) {
                c.store.remove("follow", f.getLongValue("followId"));
            }
            return null;
        });
    }

    /** The record a to-do or follow names, as the inbox shows it; null once it is gone. */
    private static JSONObject entry(Call c, JSONObject ref) {
        String appName = ref.getString("appName");
        JSONObject r = c.store.get(appName, ref.getLongValue("appId"));
        Row row = r == null ? null : Rows.get(r.getString("orgType") + "/" + appName);
        if (row == null) return null;
        JSONObject v = row.view(c, r);
        JSONObject sub = v.clone();
        Aliases.forEach((key, name) -> {
            if (key.startsWith(appName + ".")) sub.put(name, v.get(key.substring(appName.length() + 1)));
        });
        v.put("appName", appName);
        v.put("appId", ref.getLongValue("appId"));
        v.put(appName, sub);
        return v;
    }

    private static List<JSONObject> follows(Call c) {
        return c.store.find("follow", f -> f.getLongValue("userId") == c.uid() && f.getLongValue("orgId") == c.json.getLongValue("orgId"));
    }

    /** How many feedback others gave on the followed record since the follower last read it. */
    private static int unseen(Call c, JSONObject f) {
        return (int) thread(c, f.getString("appName"), f.getLongValue("appId")).stream()
                .filter(fb -> fb.getLongValue("feedbackId") > f.getLongValue("readId") && fb.getLongValue("userId") != f.getLongValue("userId")).count();
    }

    private static JSONObject counts(Call c, JSONObject data) {
        data.put("operateCount", c.store.find("todo", t -> t.getLongValue("userId") == c.uid() && t.getLongValue("orgId") == c.json.getLongValue("orgId")
                && unread(c.store.get(t.getString("appName"), t.getLongValue("appId")), c.uid())).size());
        data.put("followCount", follows(c).stream().mapToInt(f -> unseen(c, f)).sum());
        return data;
    }

    /* ---------------------------------------------------------------------------------------------
     * Feedback
     * -------------------------------------------------------------------------------------------*/

    private static void feedback(StandInServer s) {
        s.route("/feedback/addText/v1", c -> post(c, "text", pick(c.json, "text")));
        s.route("/feedback/addImg/v1", c -> {
            JSONObject last = null;
            for (Object img : c.json.getJSONArray("imgArray")) {
                last = post(c, "img", pick((JSONObject) img, "fileId", "width", "height", "imgAudioId", "imgAudioTime"));
            }
            return last;
        });
        s.route("/feedback/addMedia/v1", c -> post(c, "media", pick(c.json, "fileId", "previewId", "previewWidth", "previewHeight")));
        s.route("/feedback/addAudio/v1", c -> post(c, "audio", pick(c.json, "fileId", "time")));
        s.route("/feedback/addFile/v1", c -> post(c, "file", pick(c.json, "fileId", "fileName")));

        s.route("/feedback/undo/v1", c -> {
            JSONObject feedback = c.store.get("feedback", c.id("feedbackId"));
            if (feedback == null || feedback.getLongValue("userId") != c.uid()) throw Fail.business("只能撤回自己的反馈");
            // What was said is gone; the thread keeps who recalled it and when.
            feedback.keySet().retainAll(List.of("feedbackId", "appName", "appId", "userId", "createTime"));
            feedback.put("undo", true);
            return null;
        });

        // Each target gets a chat message of the feedback's content from the caller, sent as the chat sends.
        s.route("/feedback/forward/v1", c -> {
            JSONObject feedback = c.store.get("feedback", c.id("feedbackId"));
            if (feedback == null || feedback.getBooleanValue("undo")) throw Fail.business("反馈已撤回");
            JSONObject fields = feedbackView(c, feedback);
            for (String key : new String[]{"acl", "feedbackId", "appName", "appId", "userId", "nickName", "smallHeadUrl", "createTime", "type"}) {
                fields.remove(key);
            }
            JSONObject reply = MessageApi.send(c, feedback.getString("type"), fields);
            // The feedback screen names each target by its "to", a group's too.
            for (Object o : reply.getJSONArray("msgArray")) {
                JSONObject m = (JSONObject) o;
                if (m.get("to") == null && m.getJSONObject("groupInfo") != null) {
                    m.put("to", Call.wrap("nickName", m.getJSONObject("groupInfo").getString("groupName")));
                }
            }
            return reply;
        });
    }

    private static JSONObject post(Call c, String type, JSONObject content) {
        content.put("type", type);
        content.put("appName", c.json.getString("appName"));
        content.put("appId", c.id("appId"));
        content.put("userId", c.uid());
        c.store.add("feedback", "feedbackId", content);
        JSONObject r = c.store.get(content.getString("appName"), content.getLongValue("appId"));
        if (r != null) {
            JSONObject follow = c.store.first("follow", f -> f.getLongValue("userId") == c.uid()
                    && f.getString("appName").equals(content.getString("appName")) && f.getLongValue("appId") == content.getLongValue("appId"));
            if (follow == null) {
                follow = pick(content, "userId", "appName", "appId");
                follow.put("orgId", r.getLongValue("orgId"));
                c.store.add("follow", "followId", follow);
            }
            follow.put("readId", content.getLongValue("feedbackId"));
            JSONArray readBy = new JSONArray();
            readBy.add(c.uid());
            r.put("readBy", readBy);
            r.put("updated", true);
            Set<Long> to = new LinkedHashSet<>(ids(r, "executorIds"));
            to.addAll(ids(r, "copyIds"));
            to.add(r.getLongValue("ownerId"));
            to.remove(c.uid());
            for (long uid : to) {
                JSONObject msg = Call.wrap("orgId", r.getLongValue("orgId"));
                msg.put("title", c.user().getString("nickName"));
                msg.put("content", "text".equals(type) ? content.getString("text") : "反馈了" + type);
                msg.put("count", c.server.count("appCount", uid));
                c.push(uid, "/push/app/feedback", Call.wrap("msg", msg));
            }
        }
        return Call.wrap("object", feedbackView(c, content));
    }

    /** The feedback on the record, oldest first. */
    private static List<JSONObject> thread(Call c, String appName, long appId) {
        return c.store.find("feedback", f -> appName.equals(f.getString("appName")) && f.getLongValue("appId") == appId);
    }

    private static JSONArray feedbackOf(Call c, String appName, long appId) {
        JSONArray array = new JSONArray();
        for (JSONObject f : thread(c, appName, appId)) {
            array.add(feedbackView(c, f));
        }
        return array;
    }

    private static JSONObject feedbackView(Call c, JSONObject f) {
        JSONObject v = JSON.parseObject(f.toJSONString());
        expand(c, v);
        JSONObject person = c.person(f.getLongValue("userId"));
        v.put("nickName", person.getString("nickName"));
        v.put("smallHeadUrl", person.getString("smallHeadUrl"));
        v.put("acl", Call.wrap("canUndo", f.getLongValue("userId") == c.uid() && !f.getBooleanValue("undo")));
        return v;
    }

    /* ---------------------------------------------------------------------------------------------
     * Project apps
     * -------------------------------------------------------------------------------------------*/

    /** The fixed folders of each kind of document, made in an org when it first lists its folders. */
    private static final Map<String, List<String>> Folders = Map.of("/project/document", List.of("合同文件", "技术资料"),
            "/project/drawing", List.of("地勘报告", "施工图纸"), "/project/report", List.of("材料检测", "实体检测"),
            "/company/document", List.of("公司制度", "资质文件"));

    /** add{Common, Concrete, Mortar}/v1: the form stored with its kind, lower-cased, under each key (materials, tests). */
    static Row kinds(Row row, String... keys) {
        for (String kind : new String[]{"Common", "Concrete", "Mortar"}) {
            row.route("/add" + kind + "/v1", c -> {
                JSONObject r = c.json.clone();
                for (String key : keys) r.put(key, kind.toLowerCase());
                return Call.wrap(row.idKey, row.add(c, r).get(row.idKey));
            });
        }
        return row;
    }

    /** Rich content as its screens read it: images' middle sizes, the first item as content, the images and videos apart; readState. */
    static void rich(Call c, JSONObject v) {
        JSONArray content = v.getJSONArray("contentArray"), images = new JSONArray(), media = new JSONArray();
        for (int i = 0; content != null && i < content.size(); i++) {
            JSONObject item = content.getJSONObject(i);
            item.put("middleWidth", item.get("width"));
            item.put("middleHeight", item.get("height"));
            if ("img".equals(item.getString("type"))) images.add(item);
            if ("media".equals(item.getString("type"))) media.add(item);
        }
        v.put("content", content == null || content.isEmpty() ? new JSONObject() : content.getJSONObject(0));
        v.put("imgArray", images);
        v.put("mediaArray", media);
        v.put("readState", v.getString("appState").isEmpty());
    }

    /**
     * An org's documents, drawings or test reports (the row's family): folders, family "dir" {dirId, orgType,
     * orgId, type, dirName, ownerId, fixed}, and the files in them, a record each. add/v1 makes a record
     * {fileId, fileName, previewId, dirId, visibleType, userInfoArray} of every image, video and file posted;
     * a folder counts and lists the files the viewer may see. Members add folders, which their owner or an
     * admin renames or deletes with their files; the fixed ones stay.
     */
    static void files(StandInServer s, String prefix) {
        String type = prefix.split("/")[2];
        Row row = row(s, prefix, type, "report".equals(type) ? "reportId" : "drawing".equals(type) ? "drawId" : "docId", "object",
                prefix.startsWith("/company") ? "docArray" : "report".equals(type) ? "reportArray" : "list", Labels.get(type))
                .filter((c, r) -> r.getLongValue("dirId") == c.json.getLongValue("dirId"));
        row.route("/add/v1", c -> {
            for (String key : new String[]{"imgArray", "mediaArray", "fileArray"}) {
                for (Object o : c.json.getJSONArray(key) == null ? new JSONArray() : c.json.getJSONArray(key)) {
                    JSONObject file = pick((JSONObject) o, "fileId", "fileName", "previewId");
                    file.putAll(pick(c.json, "dirId", "visibleType", "userInfoArray"));
                    row.add(c, file);
                }
            }
            return null;
        });
        s.route(prefix + "/dir/list/v1", c -> {
            long orgId = c.id(row.scopeKey), uid = c.uid();
            if (folders(c, row, orgId).isEmpty()) {
                for (String name : Folders.get(prefix)) folder(c, row, orgId, name).put("fixed", true);
            }
            JSONObject data = Call.wrap("dirArray", new JSONArray());
            data.put("customDirArray", new JSONArray());
            for (JSONObject dir : folders(c, row, orgId)) {
                JSONObject v = dir.clone();
                List<JSONObject> in = c.store.find(type, r -> r.getLongValue("dirId") == dir.getLongValue("dirId") && related(c, r, null, uid));
                v.put("count", in.size());
                v.put("updateTime", in.stream().mapToLong(r -> r.getLongValue("createTime")).max().orElse(0));
                boolean own = !dir.getBooleanValue("fixed") && acl(c, dir);
                v.put("acl", Call.wrap("canUpdate", own).fluentPut("canDelete", own));
                data.getJSONArray(dir.getBooleanValue("fixed") ? "dirArray" : "customDirArray").add(v);
            }
            data.put("acl", Call.wrap("canAdd", Orgs.member(c.store, row.orgType, orgId, uid) != null));
            return data;
        });
        s.route(prefix + "/dir/add/v1", c -> {
            Orgs.requireMember(c, row.orgType, c.id(row.scopeKey));
            folder(c, row, c.id(row.scopeKey), c.json.getString("dirName"));
            return null;
        });
        s.route(prefix + "/dir/update/v1", c -> {
            ownFolder(c).put("dirName", c.json.getString("dirName"));
            return null;
        });
        s.route(prefix + "/dir/delete/v1", c -> {
            long dirId = ownFolder(c).getLongValue("dirId");
            c.store.remove("dir", dirId);
            for (JSONObject file : c.store.find(type, r -> r.getLongValue("dirId") == dirId)) c.store.remove(type, file.getLongValue(row.idKey));
            return null;
        });
    }

    private static final Map<String, String> Labels = Map.of("document", "文档", "drawing", "地勘图纸", "report", "检测报告");

    private static List<JSONObject> folders(Call c, Row row, long orgId) {
        return c.store.find("dir", d -> row.orgType.equals(d.getString("orgType")) && d.getLongValue("orgId") == orgId
                && row.family.equals(d.getString("type")));
    }

    private static JSONObject folder(Call c, Row row, long orgId, String name) {
        JSONObject dir = Call.wrap("orgType", row.orgType).fluentPut("orgId", orgId).fluentPut("type", row.family)
                .fluentPut("dirName", name).fluentPut("ownerId", c.uid());
        return c.store.add("dir", "dirId", dir);
    }

    /** The folder the request names, for its owner or an admin of its org; never a fixed one. */
    private static JSONObject ownFolder(Call c) {
        JSONObject dir = c.store.get("dir", c.id("dirId"));
        if (dir == null) throw Fail.business("目录已被删除");
        if (dir.getBooleanValue("fixed") || !acl(c, dir)) throw Fail.denied();
        return dir;
    }

    /**
     * The material ledger, posted by the project's web pages and shown by its native screens: accounts
     * {accountId, projectId, companyId (the poster's company when none is posted), name, unit, ...}, shown
     * with their companyName, and their records {recordId, accountId, type (进场, 使用, 退场), num, recordTime,
     * ...}, kept in the account's project, listed under their account and shown with its unit.
     */
    static void ledger(StandInServer s) {
        Row account = row(s, "/project/materialAccount", "material_account", "accountId", "object", "list", "材料台账")
                .list("/project/materialAccount/list/v1").decorate((c, v) -> {
                    JSONObject company = Orgs.projectCompany(c.store.get("project", v.getLongValue("orgId")), v.getLongValue("companyId"));
                    v.put("companyName", company == null ? null : company.getString("name"));
                });
        account.route("/add/v1", c -> {
            JSONObject a = c.json.clone();
            if (a.getLongValue("companyId") == 0) a.put("companyId", Orgs.requireMember(c, "project", c.id("projectId")).getLongValue("companyId"));
            return Call.wrap("accountId", account.add(c, a).get("accountId"));
        });
        Row record = row(s, "/project/materialAccount/record", "material_account_record", "recordId", "record", "list", "材料台账")
                .filter((c, r) -> r.getLongValue("accountId") == c.json.getLongValue("accountId"))
                .decorate((c, v) -> v.put("unit", c.store.get("material_account", v.getLongValue("accountId")).getString("unit")));
        // The account the request names; its project scopes the records.
        Function<Call, JSONObject> of = c -> {
            JSONObject a = c.store.get("material_account", c.id("accountId"));
            if (a == null) throw Fail.business("材料台账已被删除");
            c.json.put("projectId", a.getLongValue("orgId"));
            return a;
        };
        record.route("/add/v1", c -> {
            of.apply(c);
            return Call.wrap("recordId", record.add(c, c.json.clone()).get("recordId"));
        });
        record.route("/list/v1", c -> {
            JSONObject data = Call.wrap("account", account.view(c, of.apply(c)));
            List<JSONObject> views = new ArrayList<>();
            for (JSONObject r : record.records(c, null)) views.add(record.view(c, r));
            return c.page(data, "list", views);
        });
    }

    /* ---------------------------------------------------------------------------------------------
     * Shared rules
     * -------------------------------------------------------------------------------------------*/

    /** The ids of people a record keeps under key. */
    static List<Long> ids(JSONObject r, String key) {
        List<Long> ids = new ArrayList<>();
        JSONArray array = r.getJSONArray(key);
        for (int i = 0; array != null && i < array.size(); i++) ids.add(array.getLongValue(i));
        return ids;
    }

    private static JSONArray resolve(JSONObject r, List<String> fields) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String field : fields) ids.addAll(People.resolveAll(r.get(field)));
        return new JSONArray(new ArrayList<>(ids));
    }

    private static JSONArray persons(Call c, List<Long> ids) {
        JSONArray array = new JSONArray();
        for (long id : ids) array.add(c.person(id));
        return array;
    }

    private static JSONArray readBy(JSONObject r) {
        if (r.getJSONArray("readBy") == null) r.put("readBy", new JSONArray());
        return r.getJSONArray("readBy");
    }

    static boolean unread(JSONObject r, long uid) {
        return r != null && !r.getBooleanValue("deleted") && !ids(r, "readBy").contains(uid);
    }

    private static JSONObject member(Call c, JSONObject r, long uid) {
        return c.store.first("member", m -> m.getString("orgType").equals(r.getString("orgType"))
                && m.getLongValue("orgId") == r.getLongValue("orgId") && m.getLongValue("userId") == uid);
    }

    /** Delete and update: the owner, or an admin of the record's org. */
    static boolean acl(Call c, JSONObject r) {
        JSONObject member = member(c, r, c.uid());
        return r.getLongValue("ownerId") == c.uid() || member != null && member.getBooleanValue("admin");
    }

    static boolean related(Call c, JSONObject r, String type, long uid) {
        boolean owner = r.getLongValue("ownerId") == uid;
        boolean executor = ids(r, "executorIds").contains(uid);
        boolean copy = ids(r, "copyIds").contains(uid);
        switch (type == null ? "all" : type) {
            case "owner": return owner;
            case "executor": return executor;
            case "copy": return copy;
        }
        if (owner || executor || copy) return true;
        if (member(c, r, uid) == null) return false;
        List<Long> listed = People.resolveAll(r.get("userInfoArray"));
        switch (String.valueOf(r.getString("visibleType"))) {
            case "private": return false;
            case "include": return listed.contains(uid);
            case "exclude": return !listed.contains(uid);
        }
        return true;
    }

    private static JSONObject pick(JSONObject from, String... keys) {
        JSONObject to = new JSONObject();
        for (String key : keys) to.put(key, from.get(key));
        return to;
    }

    /** Files as the client reads them, at any depth: see the class comment. */
    static void expand(Call c, Object o) {
        if (o instanceof JSONArray) {
            for (Object item : (JSONArray) o) expand(c, item);
        } else if (o instanceof JSONObject) {
            JSONObject v = (JSONObject) o;
            for (String key : new ArrayList<>(v.keySet())) {
                Object value = v.get(key);
                expand(c, value);
                if (!(value instanceof String) || ((String) value).isEmpty()) continue;
                if (key.equals("fileId")) {
                    for (String url : new String[]{"url", "smallUrl", "middleUrl"}) v.put(url, c.url((String) value));
                    byte[] bytes = c.server.file((String) value);
                    v.put("size", bytes == null ? 0 : bytes.length);
                } else if (key.equals("previewId")) {
                    v.put("previewUrl", c.url((String) value));
                } else if (key.endsWith("AudioId")) {
                    v.put(key.substring(0, key.length() - 2) + "Url", c.url((String) value));
                } else if (key.equals("fileName")) {
                    v.put(key, URLEncoder.encode((String) value, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
