/*
 * Shows one check question with its feedback thread. The static launcher puts the check id and the
 * question id into the intent, and onCreate reads them back, with 0 if absent, before calling the
 * inherited initDetail. The ids then drive two things: the cached info request that fills the
 * first view, and the feedback parameters set in setDetailData. A reply without an object is shown
 * to the user as deletion by the publisher and closes the screen.
 */
package com.obratra.project.check;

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
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.juicer.core.ViewModel;

public class CheckQuestionActivity extends DetailActivity {


    // 检查事项id
    private long checkId;

    // 检查问题id
    private long checkItemId;


    public static void startActivity(Context context, long checkId, long checkItemId){
        Intent intent = new Intent(context, CheckQuestionActivity.class);
        intent.putExtra("checkId", checkId);
        intent.putExtra("checkItemId", checkItemId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_check_info);
        // Both fields are assigned before initDetail, so any use of them from that call sees the
        // passed ids rather than their default of 0.
        checkId = getIntent().getLongExtra("checkId", 0);
        checkItemId = getIntent().getLongExtra("checkItemId", 0);
        initDetail();
    }


    @Override
    public void fillFirstView(View view){
        // The loading layout is shown before the request and hidden only on a reply that carries
        // an object.
        final LoadingLayout loadingLayout = view.findViewById(R.id.loading);
        loadingLayout.showLoading();

        final JSONObject jsonInput = new JSONObject();
        jsonInput.put("checkId", checkId);
        jsonInput.put("checkItemId", checkItemId);

        RequestConfig config = new RequestConfig();
        // The cache flag is only set here on the config; what it does is decided inside
        // Http.request.
        config.cache = true;
        Http.request(this, "/project/checkItem/info/v1", jsonInput, config, new Response() {
            @Override
            public void onSuccess(JSONObject jsonOutput, String jsonStr) {
                JSONObject jsonObject = jsonOutput.getJSONObject("object");
                // A missing object means the item is gone, so a toast is shown and the activity
                // finishes instead of binding the view.
                if(jsonObject != null){
                    new ViewModel(view, jsonObject);
                    loadingLayout.hideLoading();
                }else{
                    Toast.makeText(CheckQuestionActivity.this, "检查已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }


    @Override
    public void setDetailData(DetailData detailData) {
        // 布局
        detailData.layout = R.layout.p_check_question_detail;
        // 评论参数
        detailData.feedbackParams.put("appName", "check_item");
        // Feedback is posted against the question id alone under the app name check_item, while
        // the list endpoint is queried with both ids.
        detailData.feedbackParams.put("appId", checkItemId);
        detailData.feedbackListApi = "/project/checkItem/feedbackList/v1";
        detailData.feedbackListParams.put("checkId", checkId);
        detailData.feedbackListParams.put("checkItemId", checkItemId);
    }

}
