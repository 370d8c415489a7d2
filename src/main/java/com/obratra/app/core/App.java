/*
 * Maps the string app names used in the data onto native screens. openApp opens an app's list for
 * an org, openAppDetail opens one record from message or followed-app JSON, and getAppName gives
 * the display label. Names that projects and companies share pick the project or company screen by
 * orgType, and project-only names ignore orgType. The document, drawing and report entries pass
 * orgType on instead. A name not handled in a switch opens nothing, and getAppName returns it
 * unchanged.
 */
package com.obratra.app.core;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obratra.company.cert.CertListActivity;
import com.obratra.project.doc.DocDirListActivity;
import com.obratra.project.exhibit.ExhibitListActivity;
import com.obratra.project.exposure.ExposureListActivity;
import com.obratra.project.ledger.LedgerListActivity;
import com.obratra.project.ledger.LedgerRecordInfoActivity;
import com.obratra.project.material.MaterialInfoGeneralActivity;
import com.obratra.project.material.MaterialInfoShajiangActivity;
import com.obratra.project.material.MaterialInfoShangtongActivity;
import com.obratra.project.material.MaterialListActivity;
import com.obratra.project.note.NoteListActivity;
import com.obratra.project.seal.SealInfoActivity;
import com.obratra.project.seal.SealListActivity;
import com.obratra.project.test.TestInfoGeneralActivity;
import com.obratra.project.test.TestInfoShajiangActivity;
import com.obratra.project.test.TestInfoTongActivity;
import com.obratra.project.test.TestListActivity;

/**
 * Opens the native screens of an org's apps by app name; orgType is "project" or "company".
 */
public class App {

    /**
     * An unknown app name opens nothing.
     */
    public static void openApp(Activity activity, String orgType, long orgId, String appName) {
        // Anything other than exactly "project", null included, is treated as a company.
        boolean project = "project".equals(orgType);
        // appName must not be null, because a switch on a null String throws NullPointerException.
        switch (appName) {
            case "task":
                if (project) com.obratra.project.task.TaskListActivity.startActivity(activity, orgId);
                else com.obratra.company.task.TaskListActivity.startActivity(activity, orgId);
                break;
            case "form":
                if (project) com.obratra.project.approve.ApproveActivity.startActivity(activity, orgId);
                else com.obratra.company.approve.ApproveActivity.startActivity(activity, orgId);
                break;
            case "check":
                if (project) com.obratra.project.check.CheckListActivity.startActivity(activity, orgId);
                else com.obratra.company.check.CheckListActivity.startActivity(activity, orgId);
                break;
            case "bulletin":
                if (project) com.obratra.project.notice.NoticeListActivity.startActivity(activity, orgId);
                else com.obratra.company.notice.NoticeListActivity.startActivity(activity, orgId);
                break;
            case "document":
                // The document screen receives orgType itself rather than choosing by the project
                // flag.
                DocDirListActivity.startDocActivity(activity, orgType, orgId);
                break;
            case "certificate":
                CertListActivity.startActivity(activity, orgId);
                break;
            // the apps below exist in projects only
            case "seal":
                SealListActivity.startActivity(activity, orgId);
                break;
            case "material":
                MaterialListActivity.startActivity(activity, orgId);
                break;
            case "test":
                TestListActivity.startActivity(activity, orgId);
                break;
            case "note":
                NoteListActivity.startActivity(activity, orgId);
                break;
            case "show":
                ExhibitListActivity.startActivity(activity, orgId);
                break;
            case "problem":
                ExposureListActivity.startActivity(activity, orgId);
                break;
            case "drawing":
                // Drawing and report use the same DocDirListActivity as document, each through its
                // own start method, and still pass orgType.
                DocDirListActivity.startDrawingActivity(activity, orgType, orgId);
                break;
            case "report":
                DocDirListActivity.startDetectActivity(activity, orgType, orgId);
                break;
            case "material_account":
                // The list side of the ledger; its record detail is "material_account_record" in
                // openAppDetail.
                LedgerListActivity.startActivity(activity, orgId);
                break;
        }
    }

    /**
     * viewData is an app message or followed app: appName, appId and orgType; material and test
     * carry their sub-object with materialType / testType, a ledger record its accountId.
     */
    public static void openAppDetail(Context context, JSONObject viewData, boolean jumpToFeedback) {
        // Same orgType rule as openApp, but read from viewData.
        boolean project = "project".equals(viewData.getString("orgType"));
        // fastjson's getLongValue gives 0 when appId is missing, so a screen is still opened, with
        // id 0.
        long appId = viewData.getLongValue("appId");
        // Only the names below have detail screens; note, show, problem, document and certificate
        // open nothing here.
        switch (viewData.getString("appName")) {
            case "task":
                if (project) com.obratra.project.task.TaskInfoActivity.startActivity(context, appId, jumpToFeedback);
                else com.obratra.company.task.TaskInfoActivity.startActivity(context, appId, jumpToFeedback);
                break;
            case "check":
                if (project) com.obratra.project.check.CheckInfoActivity.startActivity(context, appId, jumpToFeedback);
                else com.obratra.company.check.CheckInfoActivity.startActivity(context, appId, jumpToFeedback);
                break;
            case "form":
                if (project) com.obratra.project.approve.ApproveInfoActivity.startActivity(context, appId, jumpToFeedback);
                else com.obratra.company.approve.ApproveInfoActivity.startActivity(context, appId, jumpToFeedback);
                break;
            case "bulletin":
                if (project) com.obratra.project.notice.NoticeInfoActivity.startActivity(context, appId, jumpToFeedback);
                else com.obratra.company.notice.NoticeInfoActivity.startActivity(context, appId, jumpToFeedback);
                break;
            case "seal":
                SealInfoActivity.startActivity(context, appId, jumpToFeedback);
                break;
            case "material":
                // The screen is chosen by a type inside a nested object, so "material" (or "test"
                // below) must be present in viewData; an unknown type opens nothing.
                switch (viewData.getJSONObject("material").getString("materialType")) {
                    case "common":
                        MaterialInfoGeneralActivity.startActivity(context, appId, jumpToFeedback);
                        break;
                    case "concrete":
                        MaterialInfoShangtongActivity.startActivity(context, appId, jumpToFeedback);
                        break;
                    case "mortar":
                        MaterialInfoShajiangActivity.startActivity(context, appId, jumpToFeedback);
                        break;
                }
                break;
            case "test":
                switch (viewData.getJSONObject("test").getString("testType")) {
                    case "concrete":
                        // The test screens take no jumpToFeedback, so that flag has no effect for
                        // tests.
                        TestInfoTongActivity.startActivity(context, appId);
                        break;
                    case "mortar":
                        TestInfoShajiangActivity.startActivity(context, appId);
                        break;
                    case "common":
                        TestInfoGeneralActivity.startActivity(context, appId);
                        break;
                }
                break;
            case "material_account_record":
                // A ledger record needs its accountId as well as the record's appId.
                LedgerRecordInfoActivity.startActivity(context, viewData.getLongValue("accountId"), appId);
                break;
        }
    }

    /**
     * check_item has a label here but no case in openApp; any name without a case is returned as
     * given.
     */
    public static String getAppName(String appName) {
        switch (appName) {
            case "task": return "任务";
            case "form": return "审批";
            case "check": return "检查";
            case "check_item": return "检查问题";
            case "bulletin": return "公告";
            case "seal": return "隐蔽";
            case "material": return "材料";
            case "test": return "试验";
            case "note": return "手记";
            case "show": return "展示";
            case "problem": return "曝光";
            case "document": return "文档";
            case "drawing": return "地勘图纸";
            case "report": return "检测报告";
            case "certificate": return "证书";
            // Both ledger names fall through to the same label.
            case "material_account":
            case "material_account_record": return "材料台账";
        }
        return appName;
    }
}
