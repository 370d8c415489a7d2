/*
 * Read-only display of a text-or-voice answer. render reads the bound text, the bound name plus
 * AudioUrl and the bound name plus AudioTime. It shows a JAudioView player when an audio URL is
 * present and the plain text otherwise, and hides the whole view when both are empty.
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
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JAudioTextView extends LinearLayout implements JuicerView {
    private TextView label;
    private TextView text;
    private JAudioView audio;
    private JuicerViewConfig cfg;

    public JAudioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View root = LayoutInflater.from(context).inflate(R.layout.jview_detail_audiotext_view,null);
        this.addView(root,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(!this.isInEditMode()){
            this.cfg = JuicerViewManager.getJviewConfig(this,attrs,R.styleable.JAudioTextView);
            label = (TextView) root.findViewById(R.id.label);
            text = (TextView) root.findViewById(R.id.text);
            audio = (JAudioView) root.findViewById(R.id.audio);

            // Index 1 gives the label, with a fixed default text when unset. The literal string
            // "null" hides the label instead of being shown.
            String labelText = AttrUtil.getAttribute(context, attrs, R.styleable.JAudioTextView, 1,"标签");
            if(labelText.equals("null")){
                label.setVisibility(GONE);
            }else{
                label.setText(labelText);
            }
        }
    }
    @Override
    public void render(JSONObject root, boolean isList) {
        String textText = JSONUtil.getString(root, cfg.jbind, null);
        String audioUrl = JSONUtil.getString(root, cfg.jbind + "AudioUrl", null);
        // Audio takes precedence when both are present: text "ok" together with an audio URL shows
        // only the player. The length is read as an int and widened to long for setAudio.
        long audioTime = JSONUtil.getInt(root, cfg.jbind + "AudioTime", 0);
        if(StringUtil.isEmpty(textText) && StringUtil.isEmpty(audioUrl)){
            this.setVisibility(GONE);
        }else{
            this.setVisibility(VISIBLE);
            if(audioUrl!=null && !audioUrl.isEmpty()){
                this.audio.setAudio(audioUrl, audioTime);
                this.audio.setVisibility(VISIBLE);
                this.text.setVisibility(GONE);
            }else{
                this.text.setText(textText);
                this.audio.setVisibility(GONE);
                this.text.setVisibility(VISIBLE);
            }
        }
    }

    public boolean recursiveOnSelect() {
        return false;
    }

    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    @Override
    public void toFormData(JSONObject dataJS) {

    }

    @Override
    public ValidateResult validate() {
        return null;
    }


}
