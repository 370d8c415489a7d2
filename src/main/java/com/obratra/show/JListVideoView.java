/*
 * Plays video inside list rows, filling the title, source and thumbnail from a JSON item and
 * autoplaying the item when it is rendered as visible and allowed to play. Two static fields
 * shared by all instances remember which show started last and when. When a new show autoplays,
 * the previous one is reported to the server if it started more than five seconds earlier. As a
 * form view it always validates and adds no value.
 */
package com.obratra.show;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.JzvdStd;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obratra.R;
import com.obratra.app.core.Http;
import com.valretro.common.socket.Response;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JListVideoView extends JzvdStd implements JuicerView {
    /**
     * -1 means no show has autoplayed yet; being static, the record spans every player in the
     * process.
     */
    private static long latestShowId = -1L;
    private static long latestPlayTime;
    private JuicerViewConfig cfg;
    private Context context;
    private ViewModel viewModel;

    public JListVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public JListVideoView(Context context, AttributeSet attrs) {
        // Reads its config from XML attributes except in layout preview, and caps titles at 20
        // characters on one line; the one-argument constructor skips all of this, so getConfig
        // returns null there.
        super(context, attrs);
        if (!this.isInEditMode()) {
            this.cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JListVideoView);
        }
        this.context = context;
        backButton.setVisibility(View.GONE);
        fullscreenButton.setVisibility(View.VISIBLE);
        thumbImageView.setBackgroundColor(getContext().getResources().getColor(R.color.gray_3));
        titleTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        titleTextView.setSingleLine();
    }

    @Override
    public void render(JSONObject item, boolean isVisible) {
        titleTextView.setText(item.getString("title") + "\t");
        String url = item.getString("videoUrl");
        String thumb = item.getString("videoImageUrl");
        setUp(url, item.getString("title"), 0);
        Glide.with(getContext().getApplicationContext()).load(thumb).transition(DrawableTransitionOptions.withCrossFade(300)).into(thumbImageView);
        // The isPlaying flag written into the item stops a later render of the same item from
        // restarting it; releaseAllVideos first stops any other player.
        if (isVisible && item.getBooleanValue("canPlay") && !item.getBooleanValue("isPlaying")) {
            JzvdStd.releaseAllVideos();
            setUp(url, item.getString("title"), 0);
            startButton.performClick();
            item.put("isPlaying", true);
            // 上报
            if (latestPlayTime > 0L && latestShowId > 0L && System.currentTimeMillis() - latestPlayTime > 5000L) {
                // For example, if the previous show started at 1000 ms and now is 7500 ms, 6500
                // exceeds 5000 and latestShowId is reported; the context must be an Activity for
                // the cast.
                JSONObject req = new JSONObject();
                req.put("showId", latestShowId);
                Http.request((Activity) this.context, "/act/show/read/v1", req, new Response() {
                    @Override
                    public void onSuccess(JSONObject rsp, String msg) {
                        /** 上报成功 */
                    }
                });
            }
            // Records this show as the latest, so the next autoplay can report it.
            latestShowId = item.getLongValue("showId");
            latestPlayTime = System.currentTimeMillis();
        }
    }

    @Override
    public ValidateResult validate() {
        return ValidateResult.newInstance(true, this);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void toFormData(JSONObject data) {
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }
}
