/*
 * List cell that shows a recorded audio clip when the bound record carries one and otherwise shows
 * plain text. render derives the audio keys from cfg.jbind and toggles the two child views so that
 * exactly one is visible. The cell is display-only: it writes no form data, and validate returns
 * null.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

/**
 * 音频 or 文本
 */
public class JListAudioTextView extends LinearLayout implements JuicerView {

    private JuicerViewConfig cfg;
    private JAudioView audio;
    private TextView text;

    public JListAudioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(context).inflate(R.layout.jview_list_audiotext_view, null);
        addView(rootView);

        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JListAudioTextView);
            text = ((TextView) rootView.findViewById(R.id.text));
            audio = ((JAudioView) rootView.findViewById(R.id.audio));
        }
    }

    @Override
    public void toFormData(JSONObject parent) {
    }

    @Override
    public void render(JSONObject root, boolean even) {
        // Keys are the bound name plus fixed suffixes: with cfg.jbind "remark" the code reads
        // "remark", "remarkAudioUrl" and "remarkAudioTime".
        String textStr = JSONUtil.getString(root, cfg.jbind, null);
        String audioUrl = JSONUtil.getString(root, cfg.jbind + "AudioUrl", null);
        // A missing duration defaults to 0 and is passed to the audio view unchanged.
        int audioTime = JSONUtil.getInt(root, cfg.jbind + "AudioTime", 0);
        // A non-empty audio URL takes precedence, and the text value is then ignored.
        if (!StringUtil.isEmpty(audioUrl)) {
            audio.setAudio(audioUrl, audioTime);
            text.setVisibility(GONE);
            audio.setVisibility(VISIBLE);
        } else {
            // With no URL the text is shown even when it is null or empty, and the audio view is
            // hidden.
            text.setText(textStr);
            text.setVisibility(VISIBLE);
            audio.setVisibility(GONE);
        }
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }
}
