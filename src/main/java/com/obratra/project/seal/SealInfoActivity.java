/*
 * Shows one seal record with a feedback section, built on DetailActivity. onCreate reads the
 * record id, calls initDetail, and can switch straight to the feedback view. fillFirstView loads
 * the record, derives display fields, binds them to the view and wires up the delete control. A
 * null result is treated as a deleted record, so the screen toasts and closes. agreeSeal confirms,
 * sends passed=true and reloads the first view. launchCheck fetches a template and opens
 * CheckCreateActivity.
 */
package com.obratra.project.seal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.Util;
import com.obratra.project.check.CheckCreateActivity;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class SealInfoActivity extends DetailActivity {

    /**
     * When jumpToFeedback is true, onCreate calls setCurrView(false) after initDetail.
     */
    public static void startActivity(Context context, long sealId, boolean jumpToFeedback) {
        Intent intent = new Intent(context, SealInfoActivity.class);
        intent.putExtra("sealId", sealId);
        intent.putExtra("jumpToFeedback", jumpToFeedback);
        context.startActivity(intent);
    }

    private long sealId;
    /**
     * Last record loaded by fillFirstView; it stays null until a load succeeds, and launchCheck
     * relies on that.
     */
    private JSONObject sealInfo;
    private ViewModel vm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_seal_info);

        // Falls back to 0 when the extra is missing; every request below sends this value.
        sealId = getIntent().getLongExtra("sealId", 0);

        initDetail();

        if (getIntent().getBooleanExtra("jumpToFeedback", false)) {
            setCurrView(false);
        }
    }

    @Override
    public void fillFirstView(final View view) {
        final LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loading);
        loadingLayout.showLoading();

        JSONObject request = new JSONObject();
        request.put("sealId", sealId);

        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/project/seal/info/v1", request, config, new Response() {
            @Override
            public void onSuccess(JSONObject response, String message) {
                // The record sits under "object" in the response.
                JSONObject info = response.getJSONObject("object");
                if (info != null) {
                    // createTime is replaced in place by formatted text, so a millisecond value
                    // becomes something like "2020-01-01 09:30" before binding.
                    info.put("createTime", TimeUtil.format(info.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // passed becomes true as soon as passUserArray has at least one entry.
                    info.put("passed", !info.getJSONArray("passUserArray").isEmpty());

                    sealInfo = info;
                    vm = new ViewModel(view, info);

                    loadingLayout.hideLoading();

                    JSONObject deleteParams = new JSONObject();
                    deleteParams.put("sealId", sealId);
                    // Util.initDelete gets the delete view, the loaded record, the delete endpoint
                    // and the sealId params.
                    Util.initDelete(getView(R.id.delete), info, "/project/seal/delete/v1", deleteParams);
                } else {
                    Toast.makeText(SealInfoActivity.this, "隐蔽通知已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    public void launchCheck(View v) {
        // Does nothing until fillFirstView has stored a record, because the project id is read
        // from it.
        if (sealInfo != null) {
            JSONObject request = new JSONObject();
            request.put("sealId", sealId);
            RequestConfig config = new RequestConfig();
            config.mask = true;
            Http.request(this, "/seal/template/v1", request, config, new Response() {
                @Override
                public void onSuccess(JSONObject response, String message) {
                    JSONObject template = response.getJSONObject("template");
                    // Without a template in the response nothing happens and this screen stays
                    // open.
                    if (template != null) {
                        CheckCreateActivity.startActivity(SealInfoActivity.this,
                                sealInfo.getLongValue("projectId"), template);
                        // Closes this screen once the check form has been launched.
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void setDetailData(final DetailData data) {
        data.layout = R.layout.p_seal_info_detail;

        // Feedback is posted under appName "seal" and appId sealId, and the feedback list is
        // fetched for the same sealId.
        data.feedbackParams.put("appName", "seal");
        data.feedbackParams.put("appId", sealId);

        data.feedbackListApi = "/project/seal/feedbackList/v1";
        data.feedbackListParams.put("sealId", sealId);
    }

    public void agreeSeal(View v) {
        DialogUtil.confirm(this, "同意隐蔽后将不能修改, 确认同意隐蔽?", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    JSONObject meta = new JSONObject();
                    meta.put("passed", true);  // 同意
                    meta.put("sealId", sealId);

                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(SealInfoActivity.this, "/project/seal/update/v1", meta, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject response, String message) {
                            // Runs the first-view setup again on the current view, so the record
                            // is reloaded and shows its new passed state.
                            onFirstViewCreate(getFirstView());
                        }
                    });
                }
            }
        });
    }
}
