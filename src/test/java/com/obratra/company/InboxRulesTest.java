/*
 * Drives the server's endpoints directly through CompanyJobsTest.call, with no screens, to pin
 * down three rules: a concealed-work notice is passed only after every listed person agrees, each
 * org's inbox lists its to-dos with the latest change first plus an unread count, and followed
 * records count other people's feedback. Every test first calls project(), which registers three
 * users and builds one project and one company; the fields it fills are then shared by the test
 * body and the follows helper. inbox and follows flatten a list reply into one string, so a single
 * assertEquals checks order, states and counts together.
 */
package com.obratra.company;

import static com.obratra.company.CompanyJobsTest.call;
import static com.obratra.company.CompanyJobsTest.people;
import static com.obratra.company.CompanyJobsTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in server's rules that the project apps' sign-offs and the to-do inbox rest on: who agrees to a
 * concealed-work notice, which to-dos an org's inbox holds and in what order, and the followed records' counts.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxRulesTest {

    /**
     * Users made by project(): owner creates the project and the company, a and b join the
     * project, and only a also joins the company.
     */
    private JSONObject owner, a, b;
    /**
     * projectId is the new project; companyId is the company from the guide call, which is not the
     * company listed inside the project.
     */
    private long projectId, companyId;

    /**
     * Must run first in each test, since it refills every field. a and b join the project under
     * its own company (inProject), while a alone joins companyId, so a has both a project inbox
     * and a company inbox.
     */
    private void project() throws Exception {
        owner = AppDriver.register(AppDriver.newMobile(), "甲");
        a = AppDriver.register(AppDriver.newMobile(), "乙");
        b = AppDriver.register(AppDriver.newMobile(), "丙");
        projectId = call(owner, "/project/add/v1", "name", "一号工地", "companyName", "总包", "companyType", "总包").getJSONObject("object").getLongValue("projectId");
        long inProject = call(owner, "/project/info/v1", "projectId", projectId).getJSONObject("project").getJSONArray("companyArray").getJSONObject(0).getLongValue("companyId");
        companyId = call(owner, "/guide/company/init/v1").getJSONObject("company").getLongValue("companyId");
        for (JSONObject user : new JSONObject[]{a, b}) call(user, "/project/user/add/v1", "projectId", projectId, "companyId", inProject, "role", "施工员");
        call(a, "/company/user/add/v1", "companyId", companyId);
    }

    /** The inbox of the org: "appName:appState:orgType" of each to-do, then operateCount. */
    private static String inbox(JSONObject viewer, long orgId) {
        // nextSize 128 asks for more rows than any test makes, so one page holds the whole list. A
        // read to-do comes back with an empty appState, which prints as "bulletin::project".
        JSONObject data = call(viewer, "/app/message/list/v1", "orgId", orgId, "nextSize", 128);
        StringBuilder out = new StringBuilder();
        for (Object o : data.getJSONArray("list")) {
            JSONObject todo = (JSONObject) o;
            out.append(todo.getString("appName")).append(':').append(todo.getString("appState")).append(':').append(todo.getString("orgType")).append(' ');
        }
        // operateCount is appended even when the list is empty, so an org with no to-dos gives
        // just "0".
        return out.append(data.getIntValue("operateCount")).toString();
    }

    @Test
    public void aNoticeIsPassedOnceEveryAcceptorAgreedAndItsTemplateCarriesItsPlace() throws Exception {
        project();
        // The audio is stored under the id "seal.amr", the value the notice passes as
        // locationAudioId, so the template's audio URL below can point at it.
        AppDriver.server().putFile("seal.amr", new byte[]{1, 2});
        // a and b are the acceptors; the owner, who creates the notice, is not one of them.
        long sealId = call(owner, "/project/seal/add/v1", "projectId", projectId, "location", "二层梁", "locationAudioId", "seal.amr",
                "content", "箍筋", "fuzeren", people(a, b)).getLongValue("sealId");
        // Only a listed acceptor may agree, so the creator is refused with 无权访问.
        assertEquals("无权访问", refusal(owner, "/project/seal/update/v1", "sealId", sealId, "passed", true).getString("msg"));
        call(a, "/project/seal/update/v1", "sealId", sealId, "passed", true);
        JSONObject seal = call(owner, "/project/seal/info/v1", "sealId", sealId).getJSONObject("object");
        assertEquals("乙", seal.getJSONArray("passUserArray").getJSONObject(0).getString("nickName"));
        // After one of the two agreements operateState is still null: the notice stays open until
        // the last acceptor agrees.
        assertEquals(null, seal.getString("operateState"));
        // A second agreement by the same acceptor is refused, so each acceptor counts once.
        assertEquals("您已同意隐蔽", refusal(a, "/project/seal/update/v1", "sealId", sealId, "passed", true).getString("msg"));
        call(b, "/project/seal/update/v1", "sealId", sealId, "passed", true);
        // b's agreement completes the set and operateState becomes "passed".
        assertEquals("passed", call(owner, "/project/seal/info/v1", "sealId", sealId).getJSONObject("object").getString("operateState"));

        // The template is read by an acceptor; it carries the place, the content and an audio URL
        // ending in the uploaded file's id.
        JSONObject template = call(b, "/seal/template/v1", "sealId", sealId).getJSONObject("template");
        assertEquals("二层梁 箍筋", template.getString("location") + " " + template.getString("content"));
        assertTrue(template.getString("locationAudioUrl").endsWith("/obratra-server/file/seal.amr"));
    }

    @Test
    public void anOrgsInboxHoldsItsOwnToDosLatestChangeFirstUntilTheirRecordsAreGone() throws Exception {
        project();
        // a is the executor of all four records; the company task goes to companyId's inbox and
        // the other three to projectId's.
        long companyTask = call(owner, "/company/task/add/v1", "companyId", companyId, "title", "对账", "fuzeren", people(a)).getLongValue("taskId");
        long bulletinId = call(owner, "/project/bulletin/add/v1", "projectId", projectId, "title", "停电", "fuzeren", people(a)).getLongValue("bulletinId");
        call(owner, "/project/form/addLeave/v1", "projectId", projectId, "startDate", 1, "shenpiList", people(a));
        call(owner, "/project/check/add/v1", "projectId", projectId, "location", "电梯井", "fuzeren", people(a));
        // Latest first: the check, then the leave form, then the bulletin, each unread with state
        // create, so the count is 3; the company task is absent here.
        assertEquals("check:create:project form:create:project bulletin:create:project 3", inbox(a, projectId));
        assertEquals("task:create:company 1", inbox(a, companyId));
        // Read again without nextSize; each to-do carries its record under its appName key, giving
        // the check's point and the form's formType.
        JSONArray todos = call(a, "/app/message/list/v1", "orgId", projectId).getJSONArray("list");
        assertEquals("电梯井 leave", todos.getJSONObject(0).getJSONObject("check").getString("point") + " " + todos.getJSONObject(1).getJSONObject("form").getString("formType"));

        // Read, it stays with nothing unread; changed, it comes first again; deleted, it goes.
        call(a, "/project/bulletin/info/v1", "bulletinId", bulletinId);
        // Opening the bulletin keeps its place but clears its appState, and operateCount drops
        // from 3 to 2.
        assertEquals("check:create:project form:create:project bulletin::project 2", inbox(a, projectId));
        call(owner, "/project/bulletin/update/v1", "bulletinId", bulletinId, "title", "停电改期");
        // An update moves the bulletin to the front with state update and counts it unread again,
        // back to 3.
        assertEquals("bulletin:update:project check:create:project form:create:project 3", inbox(a, projectId));
        call(owner, "/project/bulletin/delete/v1", "bulletinId", bulletinId);
        // Deleting the bulletin removes its to-do and its unread share.
        assertEquals("check:create:project form:create:project 2", inbox(a, projectId));

        // A company task finished through the project path, as the inbox sends it, reaches its owner in the company's inbox.
        call(a, "/project/task/update/v1", "taskId", companyTask, "passed", true);
        // a finished the company task through the project task endpoint using the task's id; the
        // owner then sees it in the company inbox as task:update:company, while the owner's
        // project inbox is empty with count 0.
        assertEquals("task:update:company 1", inbox(owner, companyId));
        assertEquals("0", inbox(owner, projectId));
    }

    @Test
    public void followedRecordsCountOthersFeedbackUntilReadOrUnfollowed() throws Exception {
        project();
        // The task's creator and executor both follow it; b follows nothing.
        long taskId = call(owner, "/project/task/add/v1", "projectId", projectId, "title", "放线", "fuzeren", people(a)).getLongValue("taskId");
        call(a, "/feedback/addText/v1", "appName", "task", "appId", taskId, "text", "已放线");
        call(owner, "/feedback/addText/v1", "appName", "task", "appId", taskId, "text", "复核标高");
        call(owner, "/feedback/addText/v1", "appName", "task", "appId", taskId, "text", "今天完成");
        // a counts the owner's two later posts and not its own; the owner shows 0 although a
        // posted once before; b's list is empty, so follows gives "".
        assertEquals("task:2 2", follows(a));
        assertEquals("task:0 0", follows(owner));
        assertEquals("", follows(b));

        // Marking an id other than the task's (taskId + 1) as read leaves the count at 2; the call
        // without appIdArray then clears every followed record of the org.
        call(a, "/user/app/follow/read/v1", "orgId", projectId, "appIdArray", new long[]{taskId + 1});
        assertEquals("task:2 2", follows(a));
        call(a, "/user/app/follow/read/v1", "orgId", projectId);
        assertEquals("task:0 0", follows(a));
        // A new post by someone else counts again, from 0 to 1.
        call(owner, "/feedback/addText/v1", "appName", "task", "appId", taskId, "text", "收到");
        assertEquals("task:1 1", follows(a));
        // Unfollowing removes the record, so the list and the string are empty.
        call(a, "/user/app/unfollow/v1", "appIdArray", new long[]{taskId});
        assertEquals("", follows(a));
    }

    /** The viewer's followed records of the project, "appName:count" each, then followCount (nothing when none). */
    private String follows(JSONObject viewer) {
        // followCount is appended only when a row exists, so a viewer following nothing gives ""
        // rather than "0", unlike inbox; one task with two unread feedbacks gives "task:2 2".
        JSONObject data = call(viewer, "/user/app/followList/v1", "orgId", projectId);
        StringBuilder out = new StringBuilder();
        for (Object o : data.getJSONArray("list")) out.append(((JSONObject) o).getString("appName")).append(':').append(((JSONObject) o).getIntValue("count")).append(' ');
        return out.length() == 0 ? "" : out.append(data.getIntValue("followCount")).toString();
    }
}
