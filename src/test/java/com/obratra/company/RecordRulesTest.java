/*
 * Drives the company endpoints through call as four freshly registered users and checks the
 * server's replies and the msg of each refusal. Each test calls company() first, which fills the
 * shared fields: owner creates the company, a and b join it, and outsider never joins. The helpers
 * form, pending, names and count then read state back as a given viewer, because what the server
 * returns depends on who asks. No state carries over between tests, since every test registers its
 * own users and builds its own company.
 */
package com.obratra.company;

import static com.obratra.company.CompanyJobsTest.call;
import static com.obratra.company.CompanyJobsTest.people;
import static com.obratra.company.CompanyJobsTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in server's rules for org records that the company apps rest on: the approval order, the
 * task workflow, who sees and deletes what, unread counts, and recalls.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    /**
     * Set only by company(); outsider is never added, so it shows what a non-member gets.
     */
    private JSONObject owner, a, b, outsider;
    /**
     * The id from the owner's init reply; every company-scoped call and the member lookup in the
     * privacy test rely on it.
     */
    private long companyId;

    /**
     * Must run before any other helper in a test, because those helpers read the fields it sets.
     */
    private void company() throws Exception {
        owner = AppDriver.register(AppDriver.newMobile(), "甲");
        a = AppDriver.register(AppDriver.newMobile(), "乙");
        b = AppDriver.register(AppDriver.newMobile(), "丙");
        outsider = AppDriver.register(AppDriver.newMobile(), "丁");
        // The owner's init call creates the company; a and b then join it by that id.
        companyId = call(owner, "/guide/company/init/v1").getJSONObject("company").getLongValue("companyId");
        call(a, "/company/user/add/v1", "companyId", companyId);
        call(b, "/company/user/add/v1", "companyId", companyId);
    }

    /**
     * Reads the form as that viewer, so per-viewer fields such as operation differ from user to
     * user.
     */
    private JSONObject form(long formId, JSONObject viewer) throws Exception {
        return call(viewer, "/company/form/info/v1", "formId", formId).getJSONObject("form");
    }

    /**
     * Counts the forms in which the viewer is an executor: those still to act on when operated is
     * false, those already acted on when it is true.
     */
    private int pending(JSONObject viewer, boolean operated) throws Exception {
        return call(viewer, "/company/user/form/list/v1", "companyId", companyId, "type", "executor", "operated", operated).getJSONArray("formArray").size();
    }

    @Test
    public void approversActInOrderCountersignersAnyTimeAndARejectionEndsIt() throws Exception {
        company();
        // Approvers a then b form the sequence, and outsider is a countersigner even though it is
        // not a company member.
        long formId = call(owner, "/company/form/addPurchase/v1", "companyId", companyId, "item", "钢筋", "num", 5,
                "shenpiList", people(a, b), "huiqianList", people(outsider)).getLongValue("formId");
        // b is second in the sequence, so acting before a is refused, and only a sees operation
        // true and one pending form.
        assertEquals("当前不是您审批", refusal(b, "/company/form/operate/v1", "formId", formId, "result", "passed").getString("msg"));
        assertTrue(form(formId, a).getBooleanValue("operation"));
        assertFalse(form(formId, b).getBooleanValue("operation"));
        assertEquals(1, pending(a, false));
        assertEquals(0, pending(b, false));

        // The countersigner may act before the sequence reaches anyone else; then the first approver.
        call(outsider, "/company/form/operate/v1", "formId", formId, "result", "passed");
        call(a, "/company/form/operate/v1", "formId", formId, "result", "passed");
        // After outsider and a pass, a's form moves from not operated to operated (1 and 0 in the
        // two assertions).
        assertEquals(1, pending(a, true));
        assertEquals(0, pending(a, false));
        JSONObject now = form(formId, owner);
        // Joining the two nicknames checks both arrays in one assertion: 乙 is a's step in
        // processArray and 丙 is b as the current executor.
        assertEquals("乙,丙", now.getJSONArray("processArray").getJSONObject(0).getString("nickName") + "," + now.getJSONArray("executorArray").getJSONObject(0).getString("nickName"));
        assertEquals("已同意", now.getJSONArray("processArray").getJSONObject(0).getString("resultName"));
        assertFalse(now.getBooleanValue("finished"));

        // A rejection by the last approver finishes the form with result failed; b then has
        // nothing left to act on, so a second attempt gets the same refusal as acting out of turn.
        call(b, "/company/form/operate/v1", "formId", formId, "result", "failed");
        now = form(formId, owner);
        assertTrue(now.getBooleanValue("finished"));
        assertEquals("failed", now.getString("result"));
        assertEquals("当前不是您审批", refusal(b, "/company/form/operate/v1", "formId", formId, "result", "passed").getString("msg"));
    }

    @Test
    public void aTaskIsConfirmedOnlyAfterItsExecutorFinishesIt() throws Exception {
        company();
        // a is the executor (fuzeren) and b is only copied (chaosong).
        long taskId = call(owner, "/company/task/add/v1", "companyId", companyId, "title", "放线", "fuzeren", people(a), "chaosong", people(b)).getLongValue("taskId");
        // The steps keep an order: the owner cannot confirm until a finishes, b as a copy is
        // refused outright, a's second pass waits for the owner, and after the owner confirms no
        // one can update the task.
        assertEquals("负责人尚未完成, 不能确认", refusal(owner, "/company/task/update/v1", "taskId", taskId, "passed", true).getString("msg"));
        assertEquals("无权访问", refusal(b, "/company/task/update/v1", "taskId", taskId, "passed", true).getString("msg"));
        call(a, "/company/task/update/v1", "taskId", taskId, "passed", true);
        assertEquals("等待发布人确认", refusal(a, "/company/task/update/v1", "taskId", taskId, "passed", true).getString("msg"));
        call(owner, "/company/task/update/v1", "taskId", taskId, "passed", true);
        assertEquals("任务已完成, 不可修改", refusal(a, "/company/task/update/v1", "taskId", taskId, "passed", true).getString("msg"));
    }

    @Test
    public void privacyLimitsWhoSeesARecordAndOnlyItsOwnerOrAnAdminDeletesIt() throws Exception {
        company();
        // The four certificates cover the four visibleType values; include and exclude take the
        // userInfoArray list.
        call(owner, "/company/certificate/add/v1", "companyId", companyId, "name", "公开", "visibleType", "public");
        call(owner, "/company/certificate/add/v1", "companyId", companyId, "name", "私密", "visibleType", "private");
        call(owner, "/company/certificate/add/v1", "companyId", companyId, "name", "给乙", "visibleType", "include", "userInfoArray", people(a));
        long hidden = call(owner, "/company/certificate/add/v1", "companyId", companyId, "name", "除乙", "visibleType", "exclude", "userInfoArray", people(a)).getLongValue("certificateId");
        // Lists come newest first: a sees public and the one including a, b sees the one excluding
        // a, outsider sees none, and the owner sees all four, the private one included.
        assertEquals("[给乙, 公开]", names(a));
        assertEquals("[除乙, 公开]", names(b));
        assertEquals("[]", names(outsider));
        assertEquals("[除乙, 给乙, 私密, 公开]", names(owner));

        // Before promotion b can see the record but not delete it: canDelete is false and the
        // delete is refused.
        assertFalse(call(b, "/company/certificate/info/v1", "certificateId", hidden).getJSONObject("certificate").getJSONObject("acl").getBooleanValue("canDelete"));
        assertEquals("无权访问", refusal(b, "/company/certificate/delete/v1", "certificateId", hidden).getString("msg"));
        // Makes b an admin by editing b's member row in the server's store directly, with no
        // endpoint involved; the delete that follows then succeeds and the owner's list loses that
        // record.
        AppDriver.server().store.first("member", m -> m.getLongValue("orgId") == companyId && m.getLongValue("userId") == b.getLongValue("userId")).put("admin", true);
        call(b, "/company/certificate/delete/v1", "certificateId", hidden);
        assertEquals("[给乙, 私密, 公开]", names(owner));
    }

    /**
     * Renders the viewer's certificate names in list order as "[x, y]", so the expected order fits
     * in one string; an empty list gives "[]".
     */
    private String names(JSONObject viewer) throws Exception {
        JSONArray certificates = call(viewer, "/company/user/certificate/list/v1", "companyId", companyId).getJSONArray("certificateArray");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < certificates.size(); i++) names.append(i == 0 ? "" : ", ").append(certificates.getJSONObject(i).getString("name"));
        return "[" + names + "]";
    }

    @Test
    public void unreadCountsFallWhenReadAndRiseWithNewFeedbackWhichOnlyItsAuthorRecalls() throws Exception {
        company();
        // a is executor on both bulletins and b only on the second, so a starts with two unread.
        long bulletinId = call(owner, "/company/bulletin/add/v1", "companyId", companyId, "title", "停电通知", "fuzeren", people(a)).getLongValue("bulletinId");
        call(owner, "/company/bulletin/add/v1", "companyId", companyId, "title", "例会", "fuzeren", people(a, b));
        // The per-app count and the overall appCount move together: reading one bulletin drops
        // both from 2 to 1.
        assertEquals(2, count(a, "executor"));
        assertEquals(2, call(a, "/user/count/v1").getIntValue("appCount"));
        call(a, "/company/bulletin/info/v1", "bulletinId", bulletinId);
        assertEquals(1, count(a, "executor"));
        assertEquals(1, call(a, "/user/count/v1").getIntValue("appCount"));

        long feedbackId = call(owner, "/feedback/addText/v1", "appName", "bulletin", "appId", bulletinId, "text", "改到周三")
                .getJSONObject("object").getLongValue("feedbackId");
        // New feedback from the owner makes the read bulletin count as unread again for a (back to
        // 2), while the owner's own count for bulletins they own stays 0.
        assertEquals(2, count(a, "executor"));
        assertEquals(0, count(owner, "owner"));
        // Only the author can recall the feedback; once recalled it stays in the list with undo
        // true and no text, and forwarding it is refused.
        assertEquals("只能撤回自己的反馈", refusal(a, "/feedback/undo/v1", "feedbackId", feedbackId, "appId", bulletinId).getString("msg"));
        call(owner, "/feedback/undo/v1", "feedbackId", feedbackId, "appId", bulletinId);
        JSONObject recalled = call(a, "/company/bulletin/feedbackList/v1", "bulletinId", bulletinId).getJSONArray("feedbackArray").getJSONObject(0);
        assertTrue(recalled.getBooleanValue("undo"));
        assertEquals(null, recalled.getString("text"));
        assertEquals("反馈已撤回", refusal(a, "/feedback/forward/v1", "feedbackId", feedbackId, "appId", bulletinId, "toArray", new JSONArray()).getString("msg"));
    }

    /**
     * Returns the count of the entry whose type matches, or -1 when the reply has no such entry,
     * so a missing entry fails the assertion instead of reading as zero.
     */
    private int count(JSONObject viewer, String type) throws Exception {
        JSONArray counts = call(viewer, "/user/app/countByAppName/v1", "appName", "bulletin", "orgId", companyId).getJSONArray("countArray");
        for (int i = 0; i < counts.size(); i++) {
            if (type.equals(counts.getJSONObject(i).getString("type"))) return counts.getJSONObject(i).getIntValue("count");
        }
        return -1;
    }
}
