/*
 * Robolectric tests that drive the project apps (tasks, approvals, checks, concealed-work notices,
 * notices and the to-do inbox) through their real activities, against a server reached by direct
 * API calls. Each test builds a Project, which registers the owner, creates the project and joins
 * members. It then switches the signed-in user with as(...), opens list, form and info screens,
 * and acts on them by invoking click handlers with a null view and confirming dialogs. Results are
 * checked twice: on screen through waitFor polls over visible text, and on the server through ask
 * with the owner's sid. The page and act helpers serve the inbox test, and settle tears down after
 * every test.
 */
package com.obratra.company;

import static com.obratra.AppDriver.confirm;
import static com.obratra.AppDriver.find;
import static com.obratra.AppDriver.next;
import static com.obratra.AppDriver.texts;
import static com.obratra.AppDriver.waitFor;
import static com.obratra.company.CompanyJobsTest.ask;
import static com.obratra.company.CompanyJobsTest.date;
import static com.obratra.company.CompanyJobsTest.field;
import static com.obratra.company.CompanyJobsTest.fillRequired;
import static com.obratra.company.CompanyJobsTest.openRow;
import static com.obratra.company.CompanyJobsTest.pick;
import static com.obratra.company.CompanyJobsTest.row;
import static com.obratra.company.CompanyJobsTest.rows;
import static com.obratra.company.CompanyJobsTest.tab;
import static com.obratra.company.CompanyJobsTest.text;
import static com.obratra.company.CompanyJobsTest.thread;
import static com.obratra.company.CompanyJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;
import com.obratra.Device;
import com.obratra.R;
import com.obratra.app.core.App;
import com.obratra.app.jview.JAudioEditView;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.app.jview.JSwipeListView;
import com.obratra.app.util.UserService;
import com.obratra.im.chat.AppmsgListActivity;
import com.obratra.im.main.MainActivity;
import com.obratra.project.approve.ApproveActivity;
import com.obratra.project.approve.ApproveCreateActivity;
import com.obratra.project.approve.ApproveExecutorActivity;
import com.obratra.project.approve.ApproveInfoActivity;
import com.obratra.project.approve.ApproveListActivity;
import com.obratra.project.check.CheckCreateActivity;
import com.obratra.project.check.CheckInfoActivity;
import com.obratra.project.check.CheckListActivity;
import com.obratra.project.check.CheckQuestionActivity;
import com.obratra.project.notice.NoticeCreateActivity;
import com.obratra.project.notice.NoticeInfoActivity;
import com.obratra.project.notice.NoticeListActivity;
import com.obratra.project.seal.SealCreateActivity;
import com.obratra.project.seal.SealInfoActivity;
import com.obratra.project.seal.SealListActivity;
import com.obratra.project.task.TaskCreateActivity;
import com.obratra.project.task.TaskInfoActivity;
import com.obratra.project.task.TaskListActivity;
import com.valretro.push.PushService;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The project apps from the app grid's App.openApp, their info screens from the list rows and
 * App.openAppDetail, with the company apps' test helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectAppsTest {

    /**
     * The push service started by the inbox test, kept here so settle can destroy it; JUnit makes
     * a new instance per test, so it stays null in every other test.
     */
    private ServiceController<PushService> push;

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void settle() {
        // The null check is needed because only the inbox test starts the service.
        if (push != null) push.destroy();
        // Runs whatever is still queued on the main looper, so late callbacks from this test's
        // screens run now rather than during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in owner of a new project ("<owner>的工地") on the main screen, and members who joined it. */
    static class Project extends CompanyJobsTest.Org {
        /**
         * Set only by the two-argument constructor; stays null when a project is built from an
         * owner alone.
         */
        JSONObject member;

        /**
         * The superclass signs the owner in with org type "project", and this constructor then
         * creates the project under the owner's sid.
         */
        Project(String owner) throws Exception {
            super("project", owner);
            // The project is named from the owner plus a fixed suffix, with one main-contractor
            // company and the owner as its manager; the returned projectId becomes the inherited
            // id that every later request passes.
            id = ask(sid, "/project/add/v1", "name", owner + "的工地", "companyName", "总包公司", "companyType", "总包", "role", "项目经理")
                    .getJSONObject("object").getLongValue("projectId");
        }

        /** ... and a second member of it. */
        Project(String owner, String member) throws Exception {
            // Builds the project first, so the member joins a project that already exists.
            this(owner);
            // Keeps the joined user's JSON, whose newSid and selectInfo are what later calls need.
            this.member = join(member);
        }

        /** A new user who joins the project. */
        JSONObject join(String name) throws Exception {
            // Each call registers a fresh mobile number, so repeated joins never collide with an
            // existing account.
            JSONObject user = AppDriver.register(AppDriver.newMobile(), name);
            // Takes the first company of the project; the project was created with exactly one
            // company, so this is the owner's company.
            long companyId = ask(sid, "/project/info/v1", "projectId", id).getJSONObject("project").getJSONArray("companyArray").getJSONObject(0).getLongValue("companyId");
            // The request is sent with the new user's own sid, so the user adds himself to the
            // project rather than being added by the owner.
            ask(user.getString("newSid"), "/project/user/add/v1", "projectId", id, "companyId", companyId, "role", "施工员");
            return user;
        }

        /** A record's info screen, opened as a to-do or a followed record opens it, which may carry more keys and values. */
        <T extends Activity> T detail(String appName, long appId, Object... keysAndValues) throws Exception {
            while (shadowOf(main).getNextStartedActivity() != null) ;
            // The loop above drains activities already recorded as started on main, so the
            // next(main) below returns the screen opened here. The caller's keys are applied first
            // and the three fixed keys after them, so orgType, appName and appId always win over
            // any clash.
            App.openAppDetail(main, AppDriver.json(keysAndValues).fluentPut("orgType", "project").fluentPut("appName", appName).fluentPut("appId", appId), false);
            // T comes from the caller's assignment, so asking for the wrong activity type fails
            // with a ClassCastException at the call site.
            return next(main);
        }

        /** The newest record of the app that the owner made, from its project list. */
        JSONObject newest(String appName) {
            // Index 0 is the newest record because the owner list comes back newest first: with
            // two records made in order, the second one is at 0 and the first at 1 (the check test
            // relies on the same order). An empty list fails here instead of returning null.
            return ask(sid, "/project/user/" + appName + "/list/v1", "projectId", id, "type", "owner").getJSONArray("list").getJSONObject(0);
        }
    }

    /** Tasks by relation; the executor finishes one from its to-do, the owner confirms it and deletes the other. */
    @Test
    public void projectTasksAreAssignedFinishedConfirmedAndDeleted() throws Exception {
        // One owner and two members: the first is made the executor and the second is copied, so
        // each can be checked on the info screen.
        Project project = new Project("周经理");
        JSONObject doer = project.join("吴工");
        project.join("郑工");
        // Opens the task app from the grid and returns its list screen.
        TaskListActivity list = project.open("task");
        for (String title : new String[]{"绑扎二层钢筋", "清理基坑积水"}) {
            // Handlers are invoked directly with a null view, standing in for a tap on the button.
            list.create(null);
            TaskCreateActivity create = next(list);
            // Only on the first pass, an empty form is submitted to prove the missing-title toast
            // appears before any field is filled.
            if (title.startsWith("绑")) {
                create.submit(null);
                waitFor(() -> ShadowToast.showedToast("请输入任务标题"));
            }
            type(create, "title", title);
            type(create, "content", title + "后报验");
            type(create, "degree", "紧急");
            // The same fixed expiry time is used by every task here.
            date(create, "expireTime", 1900000000000L);
            // The first member becomes the executor and the second is copied, matching the members
            // joined above.
            pick(create, "fuzeren", "吴工");
            pick(create, "chaosong", "郑工");
            create.submit(null);
            // The form closes itself only after the server accepts it; the success toast is
            // checked afterwards.
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("任务发布成功"));
        }
        // The owner tab lists records the signed-in user created.
        ListView mine = tab(list, "owner");
        waitFor(() -> row(mine, "绑扎二层钢筋") >= 0 && row(mine, "清理基坑积水") >= 0);
        TaskInfoActivity shown = openRow(list, mine, "清理基坑积水");
        // The content, the copied member and the urgency must all show before the id is read.
        waitFor(() -> texts(shown).contains("清理基坑积水后报验") && texts(shown).contains("郑工") && texts(shown).contains("紧急"));
        // The newest owner task is the second one created, the record opened above, which is the
        // one the executor will finish.
        long taskId = project.newest("task").getLongValue("taskId");

        // The executor finishes it from its to-do message.
        project.as(doer);
        // Opened as a pushed to-do would open it, not from the executor's list.
        TaskInfoActivity todo = project.detail("task", taskId);
        // The operate button reads as a finish action for the executor; waiting for it means the
        // record has loaded.
        waitFor(() -> texts(todo).contains("完成"));
        // The same operateName view carries whichever action the signed-in role may take, so the
        // test clicks it by field name rather than by label.
        field(todo.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        // Polled on the server with the owner's sid, since the screen may close before the state
        // is saved.
        waitFor(() -> "finished".equals(ask(project.sid, "/project/task/info/v1", "taskId", taskId).getJSONObject("object").getString("operateState")));

        // The owner confirms it from the list and deletes the other task.
        project.as(project.owner);
        // A fresh list screen, so its rows are loaded for the owner rather than reused from before
        // the switch.
        TaskListActivity again = project.open("task");
        TaskInfoActivity info = openRow(again, tab(again, "owner"), "清理基坑积水");
        // For the owner the same button becomes a confirm-done action, shown only after the
        // executor finished.
        waitFor(() -> texts(info).contains("确认完成"));
        field(info.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        TaskInfoActivity other = openRow(again, tab(again, "owner"), "绑扎二层钢筋");
        // The delete button shows only once the record has loaded for its owner.
        waitFor(() -> other.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        other.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        TaskListActivity last = project.open("task");
        ListView done = tab(last, "owner");
        // Matching row indexes put each status label in the same row as its title: the finished
        // one beside the confirmed task and the deleted one beside the other. The >= 0 check stops
        // two missing labels (both -1) from passing. Deleted tasks stay listed, so the count is 2.
        waitFor(() -> row(done, "已完成") == row(done, "清理基坑积水") && row(done, "已删除") == row(done, "绑扎二层钢筋") && row(done, "已删除") >= 0);
        assertEquals(2, done.getAdapter().getCount());
    }

    /** The twelve kinds, each from its own form; a purchase goes to two approvers in turn and a countersigner. */
    @Test
    public void approvalsOfEveryKindAreStartedAndAPurchaseIsApprovedInTurnThenRejected() throws Exception {
        Project project = new Project("陈经理");
        // Two approvers who act in turn, and a countersigner who can act at once.
        JSONObject first = project.join("褚会计"), second = project.join("卫工"), countersigner = project.join("蒋工");
        ApproveActivity approve = project.open("form");
        // Each label is the tag of its button on the approval screen; twelve labels give the
        // twelve forms counted below.
        for (String kind : new String[]{"通用", "方案", "合同", "工程量", "工程联系单", "文件", "采购", "报销", "物品领用", "请假", "出差", "外出"}) {
            // The button found by tag is passed as the view, so create knows which kind of form to
            // open.
            approve.create(approve.getWindow().getDecorView().findViewWithTag(kind));
            ApproveCreateActivity create = next(approve);
            // Only the purchase gets real values and approvers; the other eleven kinds get
            // whatever fillRequired puts in their required fields.
            if (kind.equals("采购")) {
                type(create, "item", "脚手架钢管");
                type(create, "num", "200");
                // The field shows, and sends, the people picked last first.
                pick(create, "shenpiList", "卫工", "褚会计");
                pick(create, "huiqianList", "蒋工");
            } else {
                fillRequired(create, create.getWindow().getDecorView());
            }
            create.submit(null);
            waitFor(create::isFinishing);
        }
        JSONArray forms = ask(project.sid, "/project/user/form/list/v1", "projectId", project.id, "type", "owner").getJSONArray("list");
        assertEquals(12, forms.size());
        // The purchase is found by its server type rather than by list position; get() throws if
        // no purchase was saved.
        long formId = forms.stream().map(f -> (JSONObject) f).filter(f -> f.getString("type").equals("purchase")).findFirst().get().getLongValue("formId");
        // Opens the owner's own approval list as a new screen, returned by next.
        approve.owner(null);
        ApproveListActivity mine = next(approve);
        // Waiting for the last kind made means the list has loaded fully, not just its first rows.
        waitFor(() -> rows(mine).getAdapter().getCount() == 12 && row(rows(mine), "陈经理的外出审批") >= 0);
        // The pending line names the first approver and the countersigner, not the second
        // approver, showing the second is reached only after the first agrees; it must sit in the
        // purchase's row.
        waitFor(() -> row(rows(mine), "褚会计,蒋工正在审批") == row(rows(mine), "陈经理的采购审批"));

        // The countersigner agrees from his pending list, the first approver from the to-do, and the second refuses.
        project.as(countersigner);
        // Opens the countersigner's pending list; this is the only tab call here made with a null
        // name.
        approve.executor(null);
        ApproveExecutorActivity pending = next(approve);
        ApproveInfoActivity info = openRow(pending, tab(pending, null), "陈经理的采购审批");
        // The item name and the in-progress state show that the purchase, not another form, is
        // open.
        waitFor(() -> texts(info).contains("脚手架钢管") && texts(info).contains("审批中"));
        info.agree(null);
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("审批成功"));
        // Order matters: the second approver gets the form only after the first has agreed, so the
        // loop must go first then second.
        for (JSONObject approver : new JSONObject[]{first, second}) {
            project.as(approver);
            ApproveInfoActivity todo = project.detail("form", formId);
            // The agree button and the quantity both showing means the to-do loaded with its
            // buttons.
            waitFor(() -> texts(todo).contains("同意") && texts(todo).contains("200"));
            // The comparison is by reference, which works because the loop walks the same objects
            // made above.
            if (approver == first) todo.agree(null);
            else todo.disagree(null);
            confirm(null);
            // The info screen closes itself once the decision is saved.
            waitFor(todo::isFinishing);
        }

        // The owner sees it refused, and deletes it.
        project.as(project.owner);
        approve.owner(null);
        ApproveListActivity done = next(approve);
        // Only the purchase was refused, so the first row with the refused label is the purchase.
        ApproveInfoActivity refused = openRow(done, rows(done), "已拒绝");
        // The screen must show both an agreement (from the first approver and the countersigner)
        // and the refusal, and offer delete to the owner.
        waitFor(() -> texts(refused).contains("已同意") && texts(refused).contains("已拒绝") && refused.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        refused.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        approve.owner(null);
        ApproveListActivity after = next(approve);
        // As with tasks, a deleted approval stays listed with a deleted label in its own row.
        waitFor(() -> row(rows(after), "已删除") == row(rows(after), "陈经理的采购审批") && row(rows(after), "已删除") >= 0);
    }

    /** Checks with their questions; the rectifier answers a question on its thread and rectifies, the owner passes it. */
    @Test
    public void checksAreRectifiedAndPassed() throws Exception {
        Project project = new Project("冯经理");
        JSONObject rectifier = project.join("何工");
        // Checks are created with one question row already in the form.
        CheckListActivity list = project.open("check");
        for (String content : new String[]{"临边防护", "配电箱接地"}) {
            list.create(null);
            CheckCreateActivity create = next(list);
            type(create, "location", "二号楼三层");
            type(create, "content", content);
            ((JAudioEditView) field(create.<ViewGroup>findViewById(R.id.questions).getChildAt(0), "content")).setData(content + "缺失", null, null, 0);
            if (content.equals("临边防护")) {
                // Only the first check adds a second question row, giving child index 1; the other
                // check keeps one question.
                create.addQuestion(null);
                ((JAudioEditView) field(create.<ViewGroup>findViewById(R.id.questions).getChildAt(1), "content")).setData("安全网破损", null, null, 0);
            }
            pick(create, "fuzeren", "何工");
            create.submit(null);
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("检查发布成功"));
        }
        ListView mine = tab(list, "owner");
        waitFor(() -> row(mine, "临边防护") >= 0 && row(mine, "配电箱接地") >= 0);
        CheckInfoActivity shown = openRow(list, mine, "临边防护");
        // The count in the heading is 2 because only this check got a second question.
        waitFor(() -> texts(shown).contains("检查情况(2)") && texts(shown).contains("安全网破损") && texts(shown).contains("何工"));
        // Index 1 of the newest-first owner list is the first check created, the one opened above.
        long checkId = ask(project.sid, "/project/user/check/list/v1", "projectId", project.id, "type", "owner").getJSONArray("list").getJSONObject(1).getLongValue("checkId");

        // The rectifier answers the first question on its own thread, then reports it rectified.
        project.as(rectifier);
        CheckInfoActivity todo = project.detail("check", checkId);
        waitFor(() -> texts(todo).contains("临边防护缺失"));
        // Opens the question thread of the first check item only.
        find(todo.<ViewGroup>findViewById(R.id.checkItemArray).getChildAt(0), TextView.class, "查看问题").performClick();
        CheckQuestionActivity question = next(todo);
        waitFor(() -> texts(question).contains("临边防护缺失"));
        JFeedbackEditView edit = question.findViewById(R.id.feedbackEdit);
        ((TextView) edit.findViewById(R.id.input)).setText("护栏已补装");
        // Sending posts the typed text as feedback on that question's thread.
        edit.findViewById(R.id.send).performClick();
        waitFor(() -> row(thread(question), "护栏已补装") >= 0);
        // The check's info screen is still open beneath the question screen, so its operate button
        // can be clicked after the thread.
        field(todo.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        // Polled on the server with the owner's sid, like the task.
        waitFor(() -> "finished".equals(ask(project.sid, "/project/check/info/v1", "checkId", checkId).getJSONObject("object").getString("operateState")));

        // The owner passes it; the list shows it passed.
        project.as(project.owner);
        CheckListActivity again = project.open("check");
        CheckInfoActivity owned = openRow(again, tab(again, "owner"), "临边防护");
        // For the owner the operate button becomes a pass action once the rectifier has finished.
        waitFor(() -> texts(owned).contains("确认通过"));
        field(owned.getWindow().getDecorView(), "operateName").performClick();
        confirm(null);
        CheckListActivity last = project.open("check");
        // The passed label must share the row of the first check, and must be present at all.
        waitFor(() -> row(tab(last, "owner"), "已通过") == row(tab(last, "owner"), "临边防护") && row(tab(last, "owner"), "已通过") >= 0);
    }

    /** Concealed-work notices; the acceptor agrees to one and starts a check from it as a template. */
    @Test
    public void sealsAreSignedOffAndStartAChecks() throws Exception {
        Project project = new Project("蒋经理");
        JSONObject acceptor = project.join("沈监理");
        project.join("韩工");
        // Concealed-work notices are opened under the app name seal.
        SealListActivity list = project.open("seal");
        for (String location : new String[]{"一层地梁钢筋", "卫生间防水层"}) {
            list.create(null);
            SealCreateActivity create = next(list);
            type(create, "location", location);
            type(create, "content", location + "已完成, 请验收");
            date(create, "sealTime", 1900000000000L);
            // The acceptor is the responsible person, so the record lands in his executor tab, not
            // his owner tab.
            pick(create, "fuzeren", "沈监理");
            pick(create, "chaosong", "韩工");
            create.submit(null);
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("隐蔽通知成功"));
        }
        ListView mine = tab(list, "owner");
        waitFor(() -> row(mine, "一层地梁钢筋") >= 0 && row(mine, "卫生间防水层") >= 0);

        // The acceptor agrees to one, then starts a check of the same place from it.
        project.as(acceptor);
        SealListActivity his = project.open("seal");
        // The acceptor finds it in his executor tab, the list of records assigned to him.
        SealInfoActivity info = openRow(his, tab(his, "executor"), "卫生间防水层");
        // Checking that the agreed label is absent first makes the later check prove the agreement
        // came from this click.
        waitFor(() -> texts(info).contains("卫生间防水层已完成, 请验收") && texts(info).contains("韩工") && !texts(info).contains("已同意隐蔽"));
        info.agreeSeal(null);
        confirm(null);
        // After agreeing, the acceptor's name must appear at least twice, once as the assignee and
        // again in the agreement; String.split drops a trailing empty piece, so a name at the very
        // end of the text does not count.
        waitFor(() -> texts(info).contains("已同意隐蔽") && texts(info).split("沈监理").length > 2);
        // Starts a check form filled from this notice.
        info.launchCheck(null);
        CheckCreateActivity check = next(info);
        // The notice's content is carried into the new check form.
        assertTrue(texts(check).contains("卫生间防水层已完成, 请验收"));
        ((JAudioEditView) field(check.<ViewGroup>findViewById(R.id.questions).getChildAt(0), "content")).setData("闭水试验未做", null, null, 0);
        // The owner is made responsible for the new check.
        pick(check, "fuzeren", "蒋经理");
        check.submit(null);
        waitFor(check::isFinishing);
        CheckListActivity checks = project.open("check");
        // The check started from the notice appears in the acceptor's own check list under the
        // notice's location.
        waitFor(() -> row(tab(checks, "owner"), "卫生间防水层") >= 0);
        SealListActivity after = project.open("seal");
        // The notice keeps its row in the executor tab, now labelled as agreed.
        waitFor(() -> row(tab(after, "executor"), "已同意隐蔽") == row(tab(after, "executor"), "卫生间防水层") && row(tab(after, "executor"), "已同意隐蔽") >= 0);
    }

    /** Notices reach their receivers, who read them; the owner deletes one. */
    @Test
    public void noticesAreReadByTheirReceiversAndDeleted() throws Exception {
        Project project = new Project("杨经理");
        JSONObject receiver = project.join("朱工");
        // Notices are opened under the app name bulletin.
        NoticeListActivity list = project.open("bulletin");
        for (String title : new String[]{"塔吊检修", "五一放假安排"}) {
            list.create(null);
            NoticeCreateActivity create = next(list);
            type(create, "title", title);
            type(create, "content", title + "详见附件");
            // The picked member becomes the receiver, so the notices reach his executor tab.
            pick(create, "fuzeren", "朱工");
            create.submit(null);
            waitFor(create::isFinishing);
            assertTrue(ShadowToast.showedToast("公告发布成功"));
        }

        project.as(receiver);
        NoticeListActivity received = project.open("bulletin");
        ListView inbox = tab(received, "executor");
        waitFor(() -> row(inbox, "塔吊检修") >= 0 && row(inbox, "五一放假安排") >= 0);
        NoticeInfoActivity info = openRow(received, inbox, "五一放假安排");
        // The info screen shows the full content and the owner's name as sender.
        waitFor(() -> texts(info).contains("五一放假安排详见附件") && texts(info).contains("杨经理"));

        project.as(project.owner);
        NoticeListActivity mine = project.open("bulletin");
        NoticeInfoActivity own = openRow(mine, tab(mine, "owner"), "塔吊检修");
        waitFor(() -> own.findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        own.findViewById(R.id.delete).performClick();
        confirm(null);
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        // Unlike deleted tasks and approvals, a deleted notice drops out of the list; the same
        // screen is reused, and the wait covers its reload.
        ListView left = tab(mine, "owner");
        waitFor(() -> row(left, "五一放假安排") >= 0 && row(left, "塔吊检修") < 0);
    }

    /** The rows of the to-do inbox's page (0: to-dos, 1: followed records). */
    static ListView page(AppmsgListActivity inbox, int page) {
        // The inbox pages its lists through a ViewPager: page 0 holds to-dos, page 1 followed
        // records.
        ViewPager pager = inbox.findViewById(R.id.pager);
        // Switching without animation makes the page current at once.
        pager.setCurrentItem(page, false);
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        // The fragment's view exists only once it has been created for the pager, so the wait must
        // come before the lookup.
        waitFor(() -> f.getView() != null);
        // The rows live in the plain ListView inside the swipe list view.
        return ((JSwipeListView) f.getView().findViewById(R.id.list)).getListView();
    }

    /** Clicks the part of the list's row with the text that shows the label, and confirms what it asks. */
    static void act(ListView list, String text, String label) {
        // A new row view is built from the adapter for the row holding the text, and the wait goes
        // on until that row carries the labelled control; an absent text gives row -1 and keeps it
        // waiting.
        waitFor(() -> row(list, text) >= 0 && find(list.getAdapter().getView(row(list, text), null, list), TextView.class, label) != null);
        // The click is on a view built fresh from the adapter, not one shown on screen, so the
        // row's click handlers must be attached in getView.
        find(list.getAdapter().getView(row(list, text), null, list), TextView.class, label).performClick();
        // The details label opens a screen without asking anything; every other label asks for
        // confirmation.
        if (!label.equals("详情")) confirm(null);
    }

    /** The org's records reach a member as pushed to-dos; he acts on them inline, opens one, and reads and drops a followed one. */
    @Test
    public void toDoMessagesArePushedActedOnInlineAndFollowed() throws Exception {
        Project project = new Project("钱经理");
        JSONObject member = project.join("孙工");
        // The member is signed in before the push service starts, so the pushes are received for
        // him.
        project.as(member);
        Application app = RuntimeEnvironment.getApplication();
        // Kept in the field so settle destroys the service even if this test fails.
        push = AppDriver.push();
        // The app's stored sid must move off the one from registration; the member's later direct
        // calls use the app's current sid for that reason.
        waitFor(() -> !member.getString("newSid").equals(UserService.getSid(app)));
        // The member's selectInfo in a one-element array is the picker value that the add
        // endpoints take for assignees.
        String[] him = {member.getString("selectInfo")};
        // Five records are made straight through the API with the owner's sid, one of each kind,
        // all assigned to the member: task, purchase, concealed-work notice, check and notice.
        long taskId = ask(project.sid, "/project/task/add/v1", "projectId", project.id, "title", "拆除二层模板", "degree", "紧急",
                "expireTime", 1900000000000L, "fuzeren", him).getLongValue("taskId");
        ask(project.sid, "/project/form/addPurchase/v1", "projectId", project.id, "item", "扣件", "num", "500", "shenpiList", him);
        ask(project.sid, "/project/seal/add/v1", "projectId", project.id, "location", "三层梁板", "content", "钢筋隐蔽", "fuzeren", him);
        // The check carries one question, built inline as its check item array.
        ask(project.sid, "/project/check/add/v1", "projectId", project.id, "location", "外脚手架", "content", "连墙件",
                "checkItemArray", new JSONArray().fluentAdd(new JSONObject().fluentPut("content", "缺连墙件")), "fuzeren", him);
        ask(project.sid, "/project/bulletin/add/v1", "projectId", project.id, "title", "停水通知", "content", "明天上午停水", "fuzeren", him);

        // The conversation list holds the project's to-dos as one row.
        JSONObject appRow = ask(UserService.getSid(app), "/user/message/list/v1").getJSONArray("list").getJSONObject(0);
        // The row is of app type, named after the project, shows the newest record (the notice,
        // made last) and counts all five records.
        assertEquals("app 钱经理的工地 钱经理发布了公告 5", String.join(" ", appRow.getString("type"), appRow.getString("targetName"),
                appRow.getString("text"), appRow.getString("count")));

        // The push's notification opens the inbox of the project, the main screen running.
        Device.running(MainActivity.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by tag and id until it exists and its text is that of the
        // newest record.
        waitFor(() -> shadowOf(notifications).getNotification("/push/app/message", 1024) != null
                && "钱经理发布了公告".equals(shadowOf(notifications).getNotification("/push/app/message", 1024).extras.getString(Notification.EXTRA_TEXT)));
        // Clearing the recorded starts means the activity seen after send comes from this
        // notification's intent.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(notifications).getNotification("/push/app/message", 1024).contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The inbox is built from the intent the notification started.
        AppmsgListActivity inbox = Robolectric.buildActivity(AppmsgListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView todos = page(inbox, 0);
        // Five to-do rows and a count of 5, matching the five records.
        waitFor(() -> todos.getAdapter().getCount() == 5 && "5".equals(inbox.<TextView>findViewById(R.id.operateCount).getText().toString()));
        assertEquals("钱经理的工地", inbox.<TextView>findViewById(R.id.title).getText().toString());
        // The task's row shows its urgency.
        assertTrue(text(todos.getAdapter().getView(row(todos, "拆除二层模板"), null, todos)).contains("紧急"));
        // The purchase row shows its quantity on a new line after its label; the concealed-work
        // notice and check rows show their content and location.
        assertTrue(row(todos, "数量:\n500") >= 0 && row(todos, "钢筋隐蔽") >= 0 && row(todos, "外脚手架") >= 0);

        // Each kind is acted on from its row; the notice opens.
        act(todos, "拆除二层模板", "完成");
        act(todos, "500", "同意");
        act(todos, "钢筋隐蔽", "同意隐蔽");
        act(todos, "外脚手架", "整改完成");
        // The server states are joined in the order task, purchase, concealed-work notice, check,
        // so the expected string has one word per record.
        waitFor(() -> "finished passed passed finished".equals(String.join(" ", project.newest("task").getString("operateState"),
                project.newest("form").getString("operateState"), project.newest("seal").getString("operateState"), project.newest("check").getString("operateState"))));
        // Once agreed, the purchase row no longer offers its refuse action.
        waitFor(() -> !text(todos.getAdapter().getView(row(todos, "500"), null, todos)).contains("拒绝"));
        // The notice offers only a details action, which opens its info screen without a dialog.
        act(todos, "停水通知", "详情");
        NoticeInfoActivity notice = next(inbox);
        waitFor(() -> texts(notice).contains("明天上午停水"));

        // He fed back on the task and the owner answered: it is followed, then read, then dropped.
        AppDriver.api(UserService.getSid(app), "/feedback/addText/v1", new JSONObject().fluentPut("appName", "task").fluentPut("appId", taskId).fluentPut("text", "模板已拆"));
        ask(project.sid, "/feedback/addText/v1", "appName", "task", "appId", taskId, "text", "清理干净");
        // Resuming the inbox makes it reload, so the new followed record and its count appear.
        new Instrumentation().callActivityOnResume(inbox);
        ListView followed = page(inbox, 1);
        // The followed page shows the task row and a count of 1.
        waitFor(() -> row(followed, "任务") >= 0 && "1".equals(inbox.<TextView>findViewById(R.id.followCount).getText().toString()));
        // Edit mode lets a row be selected by clicking it instead of opening it.
        inbox.editFavorite(null);
        followed.performItemClick(followed.getAdapter().getView(0, null, followed), 0, 0);
        inbox.findViewById(R.id.toolbar_read).performClick();
        // After marking it read, the count is hidden but the row stays on the followed page.
        waitFor(() -> inbox.findViewById(R.id.followCount).getVisibility() == View.GONE && row(followed, "任务") >= 0);
        // Edit mode is entered again to select the same row, this time for removal.
        inbox.editFavorite(null);
        followed.performItemClick(followed.getAdapter().getView(0, null, followed), 0, 0);
        inbox.findViewById(R.id.toolbar_delete).performClick();
        confirm(null);
        // Deleting after the confirmation empties the followed page.
        waitFor(() -> followed.getAdapter().getCount() == 0);
    }
}
