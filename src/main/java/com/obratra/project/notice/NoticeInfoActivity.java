/*
 * Shows one bulletin and its feedback through the DetailActivity overrides. onCreate stores
 * noticeId, calls initDetail, and calls setCurrView(false) when the caller asked to jump to
 * feedback. fillFirstView requests the bulletin, formats it and binds it into the given view, or
 * closes the screen if the server returns no bulletin. setDetailData sets the detail layout and
 * the feedback endpoint and parameters, all keyed by the same id.
 */
package com.obratra.project.notice;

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
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class NoticeInfoActivity extends DetailActivity {

    /**
     * jumpToFeedback only controls whether onCreate calls setCurrView(false) after initDetail.
     */
    public static void startActivity(Context context, long noticeId, boolean jumpToFeedback) {
        Intent intent = new Intent(context, NoticeInfoActivity.class);
        intent.putExtra("noticeId", noticeId);
        intent.putExtra("jumpToFeedback", jumpToFeedback);
        context.startActivity(intent);
    }

    private long noticeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.p_notice_info);

        // noticeId is assigned before initDetail; both overrides below read it.
        noticeId = getIntent().getLongExtra("noticeId", 0);

        initDetail();

        if(getIntent().getBooleanExtra("jumpToFeedback", false)) {
            setCurrView(false);
        }
    }

    @Override
    public void fillFirstView(final View view) {
        // The spinner is looked up inside the supplied view and stays visible until a bulletin
        // arrives.
        final LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loading);
        loadingLayout.showLoading();

        JSONObject data = new JSONObject();
        // The server key is bulletinId, though the field here is noticeId.
        data.put("bulletinId", noticeId);

        RequestConfig config = new RequestConfig();
        config.cache = true;

        Http.request(this, "/project/bulletin/info/v1", data, config, new Response() {
            @Override
            public void onSuccess(JSONObject object, String url) {
                JSONObject item = object.getJSONObject("object");
                // A missing "object" in the response is treated as a deleted bulletin: a toast
                // says so and the screen finishes.
                if (item != null) {
                    // createTime is turned into a "yyyy-MM-dd HH:mm" string before the item is
                    // handed to ViewModel.
                    item.put("createTime", TimeUtil.format(item.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));

                    // The ViewModel is built from the view and item and is not kept.
                    new ViewModel(view, item);
                    loadingLayout.hideLoading();

                    JSONObject params = new JSONObject();
                    params.put("bulletinId", noticeId);

                    // The delete control is found in the activity layout, not in the supplied
                    // view, and gets the bulletin-delete endpoint with bulletinId.
                    Util.initDelete(getView(R.id.delete), item, "/project/bulletin/delete/v1", params);
                } else {
                    Toast.makeText(NoticeInfoActivity.this, "公告已被发布人删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }

    @Override
    public void setDetailData(DetailData detailData) {
        // Feedback is tagged with appName "bulletin" and appId set to this id, and its list is
        // fetched by bulletinId.
        detailData.layout = R.layout.p_notice_info_detail;

        detailData.feedbackParams.put("appName", "bulletin");
        detailData.feedbackParams.put("appId", noticeId);
        detailData.feedbackListApi = "/project/bulletin/feedbackList/v1";
        detailData.feedbackListParams.put("bulletinId", noticeId);
    }

}
