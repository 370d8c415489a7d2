/*
 * Shows one company notice together with its feedback, on top of DetailActivity. The notice id
 * comes from an intent extra and is the key for the info request, the delete call and the feedback
 * list. fillFirstView fetches the notice with caching and binds its fields to the given view.
 * setDetailData sets the feedback layout, API and parameters. When the jumpToFeedback extra is
 * true, onCreate calls setCurrView(false) after initDetail.
 */
package com.obratra.company.notice;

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
    private long noticeId;


    /**
     * isToFeedback is stored under "jumpToFeedback", which onCreate reads with a default of false.
     */
    public static void startActivity(Context context, long noticeId, boolean isToFeedback){
        Intent intent = new Intent(context, NoticeInfoActivity.class);
        intent.putExtra("noticeId", noticeId);
        intent.putExtra("jumpToFeedback", isToFeedback);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_notice_info);

        // If the extra is missing, this is 0, and 0 is then used in every request on this screen.
        noticeId = getIntent().getLongExtra("noticeId", 0);

        initDetail();

        // This runs only after initDetail, and only when the extra was set to true.
        if (getIntent().getBooleanExtra("jumpToFeedback", false)){
            super.setCurrView(false);
        }
    }


    @Override
    public void fillFirstView(final View view) {
        // The loading state stays up until the notice is bound. On the null branch the activity
        // finishes instead of hiding it.
        final LoadingLayout loading = (LoadingLayout) view.findViewById(R.id.loading);
        loading.showLoading();

        JSONObject jo = new JSONObject();
        jo.put("bulletinId",noticeId);
        RequestConfig conf = new RequestConfig();
        conf.cache = true;

        Http.request(this, "/company/bulletin/info/v1", jo, conf, new Response() {
            @Override
            public void onSuccess(JSONObject data, String originResponse) {
                // A response with no "bulletin" object is treated as a notice that has been
                // removed: a toast is shown and the screen closes.
                JSONObject info = data.getJSONObject("bulletin");
                if(info!=null){
                    // The long createTime is replaced in place by a "yyyy-MM-dd HH:mm" string
                    // before binding, so the view receives the formatted text.
                    info.put("createTime", TimeUtil.format(info.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    new ViewModel(view, info);
                    loading.hideLoading();
                    JSONObject params = new JSONObject();
                    params.put("bulletinId", noticeId);
                    // The delete control gets the whole info object along with a separate params
                    // object that holds only bulletinId.
                    Util.initDelete(getView(R.id.delete), info,"/company/bulletin/delete/v1", params);
                }else {
                    Toast.makeText(NoticeInfoActivity.this,"公告已被发布人删除",Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }


    @Override
    public void setDetailData(DetailData data) {
        data.layout = R.layout.p_notice_info_detail;

        // Feedback is keyed by appName "bulletin" plus the notice id. The feedback list is
        // requested from its own API, with bulletinId as the parameter.
        data.feedbackParams.put("appName", "bulletin");
        data.feedbackParams.put("appId",noticeId);
        data.feedbackListApi = "/company/bulletin/feedbackList/v1";
        data.feedbackListParams.put("bulletinId",noticeId);
    }


}
