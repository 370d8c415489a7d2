/*
 * Base for record screens that pair the record with its feedback thread on a two-page pager, built
 * on DoubleActivity through its getViewPager, onFirstViewCreate and onSecondViewCreate hooks. A
 * subclass describes the screen once in setDetailData and binds the record in fillFirstView. The
 * DetailData is created on first use and shared by both pages. The feedback page links the edit
 * box to the list, so newly submitted feedback shows up at once, and loads the existing thread
 * from feedbackListApi.
 */
package com.obratra.app.core;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.jview.JFeedbackEditView;
import com.obratra.app.jview.JFeedbackView;
import com.valretro.common.socket.Response;

/**
 * Two-page record screen: the subclass's layout holds the pager, page one shows the record in
 * DetailData.layout, page two its feedback thread.
 */
public abstract class DetailActivity extends DoubleActivity {

    /**
     * Null until getDetailData first runs; always read through that method so setDetailData is
     * called exactly once.
     */
    private DetailData detailData;

    /**
     * Filled once by setDetailData, whichever page is created first.
     */
    private DetailData getDetailData() {
        if (detailData == null) {
            detailData = new DetailData();
            setDetailData(detailData);
        }
        return detailData;
    }

    @Override
    public ViewPager getViewPager() {
        // Looked up on each call rather than cached; R.id.pager must exist in the subclass's
        // layout.
        return getView(R.id.pager, ViewPager.class);
    }

    /**
     * Also called by subclasses to reload the record, so the page is emptied first.
     */
    @Override
    public void onFirstViewCreate(LinearLayout mainView) {
        mainView.removeAllViews();
        // Inflated against mainView so it gets layout params, but not attached; addView then adds
        // it with MATCH_PARENT in both directions.
        View view = getLayoutInflater().inflate(getDetailData().layout, mainView, false);
        mainView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The record is bound only after the view is in the page, and is bound again on every
        // reload.
        fillFirstView(view);
    }

    @Override
    public void onSecondViewCreate(LinearLayout detailView) {
        // Unlike page one, nothing is removed first, so this page is built only once.
        DetailData data = getDetailData();
        View view = getLayoutInflater().inflate(R.layout.common_detail_feedback, detailView, false);
        detailView.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final JFeedbackView feedbackView = (JFeedbackView) view.findViewById(R.id.feedback);
        JFeedbackEditView feedbackEdit = (JFeedbackEditView) view.findViewById(R.id.feedbackEdit);
        // appName and appId go with every feedback the user submits.
        feedbackEdit.setFeedbackParameter(data.feedbackParams);
        // The list holds the edit box and the edit box's listener appends to the list, so each
        // side refers to the other.
        feedbackView.setFeedbackEdit(feedbackEdit);
        feedbackEdit.setFeedbackListener(new JFeedbackEditView.Listener() {
            @Override
            public void onFeedbackSubmit(JSONObject result) {
                // The submitted feedback comes back as "object" and is added at the bottom.
                feedbackView.addFeedback(result.getJSONObject("object"), true);
            }
        });

        // 加载反馈列表
        Http.request(this, data.feedbackListApi, data.feedbackListParams, new Response() {
            @Override
            public void onSuccess(JSONObject result, String msg) {
                // Success replies must carry feedbackArray; items are added in the order the
                // server returns them.
                JSONArray array = result.getJSONArray("feedbackArray");
                // Only the last one refreshes the list and scrolls it to the bottom.
                for (int i = 0; i < array.size(); i++) {
                    feedbackView.addFeedback(array.getJSONObject(i), i == array.size() - 1);
                }
            }
        });
    }

    /**
     * Load the record and bind it into the page-one view.
     */
    public abstract void fillFirstView(View view);

    /**
     * Fill the page-one layout and the feedback parameters.
     */
    public abstract void setDetailData(DetailData data);

    public static class DetailData {
        /**
         * Layout of page one, the record itself.
         */
        public int layout;
        /**
         * Requested once, with feedbackListParams, when page two is built.
         */
        public String feedbackListApi;
        /**
         * appName and appId of the record, sent with each feedback.
         */
        public JSONObject feedbackParams = new JSONObject();
        /**
         * Starts as an empty object, so a list API that needs no parameters needs no setup.
         */
        public JSONObject feedbackListParams = new JSONObject();
    }
}
