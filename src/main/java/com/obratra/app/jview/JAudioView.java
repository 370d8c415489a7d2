/*
 * A tappable voice-clip bubble. setAudio stores a URL and a length in milliseconds, shows the
 * length in whole seconds and widens a bar in proportion. A click plays the stored URL through
 * AudioService in a dialog. render feeds setAudio from the bound name and the bound name plus
 * AudioTime.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.util.AudioService;
import com.valretro.common.util.PixUtil;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JAudioView extends LinearLayout implements JuicerView {
    private JuicerViewConfig cfg;
    private TextView audioSecond;
    private View length;
    private String audioUrl;
    private long audioTime;

    public JAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(R.layout.jview_audio_view, null);
        addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!isInEditMode()) {
            this.cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JAudioView);
            audioSecond = (TextView) root.findViewById(R.id.audioSecond);
            length = root.findViewById(R.id.length);
            // audioUrl is read at click time, so the clip last passed to setAudio is the one
            // played; before any setAudio call it is null.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioService.playInDialog(getContext(),audioUrl);
                }
            });
        }
    }

    /**
     * The displayed seconds are length / 1000 + 1 with integer division, and the bar gets 10 dp
     * per second, capped at 100 dp. For example, 2500 ms gives 3" and 30 dp, an exact 2000 ms also
     * gives 3", 0 ms gives 1" and 10 dp, and 12000 ms gives 13" and a capped 100 dp. The field
     * keeps the original milliseconds; only the parameter is rescaled.
     */
    public void setAudio(String audioUrl, long audioTime) {
        this.audioUrl = audioUrl;
        this.audioTime = audioTime;
        audioTime += 1000;
        audioTime = audioTime / 1000;
        audioSecond.setText(audioTime + "\"");
        audioTime = audioTime * 10;
        audioTime = audioTime > 100 ? 100 : audioTime;
        ViewGroup.LayoutParams layoutParams = length.getLayoutParams();
        layoutParams.width = PixUtil.dip2px(getContext(), (int) audioTime);
        length.setLayoutParams(layoutParams);
    }

    @Override
    public void render(JSONObject root, boolean isList) {
        String audioUrl = JSONUtil.getString(root, cfg.jbind, null);
        long audioTime = JSONUtil.getLong(root, cfg.jbind + "AudioTime", 0);
        setAudio(audioUrl, audioTime);
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void toFormData(JSONObject dataJS) {

    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }


}
