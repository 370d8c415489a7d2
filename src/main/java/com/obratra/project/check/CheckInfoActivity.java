/*
 * Detail screen for a single inspection, built on DetailActivity, which provides a first view for
 * the inspection and a feedback area configured in setDetailData. fillFirstView makes each check
 * item either toggle its attachment panel or open CheckQuestionActivity. It then loads the
 * inspection, derives the action-button label and numbered item labels, binds the data through a
 * ViewModel and wires deletion. finishCheck asks for confirmation, marks the inspection passed on
 * the server and rebuilds the first view. When the server returns no object, the screen reports
 * that the publisher deleted the inspection and closes.
 */
package com.obratra.project.check;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.util.UserService;
import com.obratra.app.util.Util;
import com.valretro.common.anim.Rotate;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;
import com.valretro.juicer.view.JEachView;
import com.valretro.juicer.view.JImageView;

public class CheckInfoActivity extends DetailActivity {
    /**
     * Binding of the loaded inspection to the first view; replaced on each successful load.
     */
    private ViewModel vm;
    private long checkId;

    /**
     * showFeedback travels as "jumpToFeedback"; when true, onCreate calls setCurrView(false) after
     * initDetail.
     */
    public static void startActivity(Context context, long checkId, boolean showFeedback){
        Intent intent = new Intent(context, CheckInfoActivity.class);
        intent.putExtra("checkId", checkId);
        intent.putExtra("jumpToFeedback", showFeedback);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_check_info);
        checkId = getIntent().getLongExtra("checkId", 0L);
        initDetail();
        if (getIntent().getBooleanExtra("jumpToFeedback", false))
            setCurrView(false);
    }

    @Override
    public void fillFirstView(final View currView) {
        // checkItem 的展开与查看问题处理
        ((JEachView)currView.findViewById(R.id.checkItemArray)).setOnItemPartClickListener(new JEachView.OnItemPartClickListener() {
            @Override
            public void onItemPartClick(ViewGroup parent, View view, int index, JSONObject item) {
                // Clicking the arrow image shows or hides that item's attachment panel and rotates
                // the arrow between 0 and 180 degrees. A click on any other part opens the
                // question screen for that check item.
                if (view instanceof JImageView) {
                    View attach = parent.findViewById(R.id.attach);
                    if (attach.getVisibility() == View.VISIBLE) {
                        Rotate.rotate(view, 0, 180, 200);
                        attach.setVisibility(View.GONE);
                    } else {
                        Rotate.rotate(view, 180, 0, 200);
                        attach.setVisibility(View.VISIBLE);
                    }
                } else {
                    CheckQuestionActivity.startActivity(CheckInfoActivity.this, checkId, item.getLongValue("checkItemId"));
                }
            }
        });

        // 获取检查信息
        final LoadingLayout layout = (LoadingLayout) currView.findViewById(R.id.loading);
        layout.showLoading();
        JSONObject params = new JSONObject();
        params.put("checkId", checkId);
        RequestConfig config = new RequestConfig();
        config.cache = true;
        Http.request(this, "/project/check/info/v1", params, config, new Response() {
            @Override
            public void onSuccess(JSONObject result, String message) {
                // A null object means the inspection no longer exists on the server.
                JSONObject data = result.getJSONObject("object");
                if (data != null) {
                    // 发布人: 确认通过, 其他人: 整改完成
                    if (data.getJSONObject("owner").getLongValue("userId") == UserService.getUid(CheckInfoActivity.this))
                        data.put("operateName", "确认通过");
                    else
                        data.put("operateName", "整改完成");
                    // The raw timestamp is replaced by display text in "yyyy-MM-dd HH:mm" form
                    // before binding.
                    data.put("createTime", TimeUtil.format(data.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));

                    // checkItem 的条目与序号
                    JSONArray items = data.getJSONArray("checkItemArray");
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Labels count from 1, so the third item reads "Inspection status (3)".
                        item.put("label", "检查情况(" + (i + 1) + ")");
                    }

                    // Binding happens only after all derived fields are added, so the layout sees
                    // operateName, the formatted time and the labels.
                    vm = new ViewModel(currView, data);
                    layout.hideLoading();

                    // 删除
                    JSONObject deleteParams = new JSONObject();
                    deleteParams.put("checkId", checkId);
                    // The delete button is wired only after a successful load, with the loaded
                    // data, the delete endpoint and this checkId.
                    Util.initDelete(getView(R.id.delete), data, "/project/check/delete/v1", deleteParams);
                } else {
                    Toast.makeText(CheckInfoActivity.this, "检查已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Sets the detail layout, the app name and id sent with each feedback, and the endpoint and
     * params used to list existing feedback.
     */
    @Override
    public void setDetailData(DetailData detailData) {
        detailData.layout = R.layout.p_check_info_detail;
        detailData.feedbackParams.put("appName", "check");
        detailData.feedbackParams.put("appId", checkId);
        detailData.feedbackListApi = "/project/check/feedbackList/v1";
        detailData.feedbackListParams.put("checkId", checkId);
    }

    /**
     * The prompt depends on the clicked button's label. Exactly the "rectification done" text
     * gives the done prompt, and any other label, such as the publisher's "confirm pass", gives
     * the pass prompt. Either way the request sends passed=true.
     */
    public void finishCheck(View view) {
        String tip = "整改完成";
        if (!tip.equals(((TextView)view).getText().toString()))
            tip = "整改通过后将不能修改, 确定整改通过?";
        else
            tip = "整改完成后将不能修改, 确定整改完成?";
        DialogUtil.confirm(this, tip, new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (yes) {
                    JSONObject params = new JSONObject();
                    params.put("passed", true);
                    params.put("checkId", checkId);
                    RequestConfig config = new RequestConfig();
                    config.mask = true;
                    Http.request(CheckInfoActivity.this, "/project/check/update/v1", params, config, new Response() {
                        @Override
                        public void onSuccess(JSONObject result, String message) {
                            // Rebuilds the first view so the screen shows the inspection's updated
                            // state.
                            onFirstViewCreate(getFirstView());
                        }
                    });
                }
            }
        });
    }
}
