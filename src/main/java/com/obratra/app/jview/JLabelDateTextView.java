/*
 * Shows a label and a date formatted from the millisecond value bound by the config, and hides
 * itself when no positive date is present. The constructor reads the label text and the date
 * pattern from styled attributes and builds one SimpleDateFormat, which render and toFormData
 * share. toFormData replaces the bound number in the form data with the same formatted string.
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
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 显示一个日期的自定义标签
 */

public class JLabelDateTextView extends LinearLayout implements JuicerView {
    private JuicerViewConfig cfg;
    private TextView label, text;
    /**
     * Built once in the constructor with the default locale and time zone; render and toFormData
     * both use it.
     */
    private SimpleDateFormat format;

    public JLabelDateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.jview_detail_text_view, null);
        this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JLabelDateTextView);
            label = (TextView)view.findViewById(R.id._label);
            text = (TextView)view.findViewById(R.id._text);
            String s = AttrUtil.getAttribute(context, attrs, R.styleable.JLabelDateTextView, 2, "标签"); //标签文字属性
            label.setText(s);
            s = AttrUtil.getAttribute(context, attrs, R.styleable.JLabelDateTextView, 1, "yyyy-MM-dd HH:mm"); //日期格式属性
            format = new SimpleDateFormat(s);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        // A missing, zero or negative value is left as it is; a positive one is replaced, so the
        // entry changes from a number to the formatted string.
        long date = formData.getLongValue(cfg.jbind);
        if (date > 0) {
            formData.put(cfg.jbind, format.format(new Date(date)));
        }
    }

    @Override
    public void render(JSONObject data, boolean refresh) {
        long date = data.getLongValue(cfg.jbind);
        if (date > 0) {
            text.setText(format.format(new Date(date)));
            this.setVisibility(VISIBLE);
        }
        else {
            // The hidden branch does not clear the text, so a view once rendered with a positive
            // date keeps that text.
            this.setVisibility(GONE);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public ValidateResult validate() {
        // Valid when the TextView holds text, which only a render with a positive date writes;
        // before any such render the text is empty and the check fails.
        return ValidateResult.newInstance(!text.getText().toString().isEmpty(), this);
    }
}
