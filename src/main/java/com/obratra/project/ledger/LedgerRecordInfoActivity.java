/*
 * Loads one material ledger record from the server by its ledger and record ids, reshapes its
 * fields into display strings and binds them to the detail layout. It also wires the delete
 * control, picks the corner images by record type and animates them in. The setDetailData override
 * points the feedback section at the same record. Both ids are read from the intent in onCreate
 * before initDetail runs, so the request, delete and feedback settings all use them. If the server
 * returns no record, a toast is shown and the screen closes.
 */
package com.obratra.project.ledger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.comp.LoadingLayout;
import com.obratra.app.core.DetailActivity;
import com.obratra.app.core.Http;
import com.obratra.app.jview.JLabelTextView;
import com.obratra.app.util.Util;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.TimeUtil;
import com.valretro.juicer.core.ViewModel;

public class LedgerRecordInfoActivity extends DetailActivity {

    /**
     * Sent to the server under the key accountId, not ledgerId; stays 0 when the launching intent
     * has no such extra.
     */
    private long ledgerId;
    private long recordId;

    /**
     * The extra keys written here must match the ones read back in onCreate.
     */
    public static void startActivity(Context ctx, long ledgerId, long recordId) {
        Intent intent = new Intent(ctx, LedgerRecordInfoActivity.class);
        intent.putExtra("ledgerId", ledgerId);
        intent.putExtra("recordId", recordId);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_ledger_info);
        // getLongExtra falls back to 0, so a missing extra makes the request ask for id 0 rather
        // than fail here.
        ledgerId = getIntent().getLongExtra("ledgerId", 0);
        recordId = getIntent().getLongExtra("recordId", 0);

        // Called only after both ids are set, so whatever initDetail triggers sees the real ids.
        initDetail();
    }


    @Override
    public void fillFirstView(final View view) {
        // The spinner is hidden only on the non-null record path; on the other path the activity
        // finishes instead.
        final LoadingLayout loading = (LoadingLayout) view.findViewById(R.id.loading);
        loading.showLoading();

        JSONObject params = new JSONObject();
        params.put("accountId", ledgerId);
        params.put("recordId", recordId);
        RequestConfig requestConfig = new RequestConfig();
        requestConfig.cache = true;

        Http.request(this, "/project/materialAccount/record/info/v1", params, requestConfig, new Response() {
            @Override
            public void onSuccess(final JSONObject result, String info) {

                // A missing record object is the only case that takes the else branch below, which
                // reports deletion and closes the screen.
                final JSONObject model = result.getJSONObject("record");
                if (model != null) {
                    // Builds the display quantity as number plus unit, as the list screen does, e.g.
                    // num 12.5 and unit "t" gives "12.5t".
                    model.put("num", model.getFloatValue("num") + model.getString("unit"));
                    // Only a positive recordTime is formatted and sets recordTimeVisible; with 0
                    // the raw number stays and the flag is never added to the model.
                    if (model.getLongValue("recordTime") > 0) {
                        model.put("recordTime", TimeUtil.format(model.getLongValue("recordTime"), "yyyy-MM-dd HH:mm"));
                        model.put("recordTimeVisible", true);
                    }
                    // Unlike recordTime, createTime is formatted without a positive check.
                    model.put("createTime", TimeUtil.format(model.getLongValue("createTime"), "yyyy-MM-dd HH:mm"));
                    // Every field rewrite above happens before the ViewModel is built over this
                    // view and model, so the view gets the display strings.
                    ViewModel viewModel = new ViewModel(view, model);

                    loading.hideLoading();

                    // A fresh params object with the same two ids is passed to the delete helper,
                    // separate from the request params.
                    JSONObject params = new JSONObject();
                    params.put("accountId", ledgerId);
                    params.put("recordId", recordId);
                    Util.initDelete(getView(R.id.delete), model, "/project/materialAccount/record/delete/v1", params);


                    // The label is the raw type string followed by a fixed suffix, so it changes
                    // with each record type.
                    getView(R.id.recordTime, JLabelTextView.class).setLabel(model.getString("type") + "时间: ");

                    // Chooses one of three image sets for the centre and four corners; a type
                    // outside the three cases leaves the images as the layout defines them.
                    switch (model.getString("type")) {
                        case "进场":{
                            getView(R.id.center, ImageView.class).setImageResource(R.drawable.ledger_in_center);
                            getView(R.id.leftTop, ImageView.class).setImageResource(R.drawable.ledger_in_left_top);
                            getView(R.id.rightTop, ImageView.class).setImageResource(R.drawable.ledger_in_right_top);
                            getView(R.id.leftBottom, ImageView.class).setImageResource(R.drawable.ledger_in_left_bottom);
                            getView(R.id.rightBottom, ImageView.class).setImageResource(R.drawable.ledger_in_right_bottom);
                        }
                        break;
                        case "使用":{
                            getView(R.id.center, ImageView.class).setImageResource(R.drawable.ledger_use_center);
                            getView(R.id.leftTop, ImageView.class).setImageResource(R.drawable.ledger_use_left_top);
                            getView(R.id.rightTop, ImageView.class).setImageResource(R.drawable.ledger_use_right_top);
                            getView(R.id.leftBottom, ImageView.class).setImageResource(R.drawable.ledger_use_left_bottom);
                            getView(R.id.rightBottom, ImageView.class).setImageResource(R.drawable.ledger_use_right_bottom);
                        }
                        break;
                        case "退场":{
                            getView(R.id.center, ImageView.class).setImageResource(R.drawable.ledger_out_center);
                            getView(R.id.leftTop, ImageView.class).setImageResource(R.drawable.ledger_out_left_top);
                            getView(R.id.rightTop, ImageView.class).setImageResource(R.drawable.ledger_out_right_top);
                            getView(R.id.leftBottom, ImageView.class).setImageResource(R.drawable.ledger_out_left_bottom);
                            getView(R.id.rightBottom, ImageView.class).setImageResource(R.drawable.ledger_out_right_bottom);
                        }
                        break;
                    }
                    // The container is made visible first, so the animations that follow are seen.
                    getView(R.id.typeInAnim).setVisibility(View.VISIBLE);
                    {
                        // RELATIVE_TO_PARENT values are fractions of the parent size: -1 on both
                        // axes starts this view one parent width to the left and one parent height
                        // above, and 0 ends it at its laid-out place.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, -1f,Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, -1f,Animation.RELATIVE_TO_PARENT, 0f);
                        animation.setDuration(500);
                        // Keeps the view at the end position after the 500 ms run, not at its
                        // pre-animation state.
                        animation.setFillAfter(true);
                        animation.setInterpolator(new DecelerateInterpolator());
                        getView(R.id.leftTop).startAnimation(animation);
                    }

                    {
                        // Mirror of the top-left slide: starts one parent width to the right and
                        // one parent height above.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 1f,Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, -1f,Animation.RELATIVE_TO_PARENT, 0f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        animation.setInterpolator(new DecelerateInterpolator());
                        getView(R.id.rightTop).startAnimation(animation);
                    }
                    {
                        // Starts one parent width to the left and one parent height below.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, -1f,Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 1f,Animation.RELATIVE_TO_PARENT, 0f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        animation.setInterpolator(new DecelerateInterpolator());
                        getView(R.id.leftBottom).startAnimation(animation);
                    }
                    {
                        // Starts one parent width to the right and one parent height below, so the
                        // four corners converge.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 1f,Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 1f,Animation.RELATIVE_TO_PARENT, 0f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        animation.setInterpolator(new DecelerateInterpolator());
                        getView(R.id.rightBottom).startAnimation(animation);
                    }
                    {
                        // The centre image fades from fully transparent to opaque over the same
                        // 500 ms as the four slides.
                        AlphaAnimation animation = new AlphaAnimation(0f,1f);
                        animation.setDuration(500);
                        getView(R.id.center).startAnimation(animation);
                    }

                } else {
                    // finish closes this screen and returns to the one that launched it.
                    Toast.makeText(LedgerRecordInfoActivity.this, "材料台账记录已被删除", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    /**
     * Feedback is posted under a fixed app name and the record id, while the feedback list is
     * fetched with both the ledger id as accountId and the record id.
     */
    @Override
    public void setDetailData(DetailData data) {
        data.layout = R.layout.p_ledger_record_info_detail;
        data.feedbackParams.put("appName", "material_account_record");
        data.feedbackParams.put("appId", recordId);
        data.feedbackListApi = "/project/materialAccount/record/feedbackList/v1";
        data.feedbackListParams.put("accountId", ledgerId);
        data.feedbackListParams.put("recordId", recordId);
    }
}
