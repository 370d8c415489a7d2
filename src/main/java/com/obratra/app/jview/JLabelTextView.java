/*
 * Read-only detail row that shows a label and a text value taken from the bound JSON field. render
 * looks up cfg.jbind and hides the whole row when the value is absent or empty; otherwise it shows
 * the value's string form. The row adds nothing to form data, and setLabel can replace the label
 * after construction.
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

/**
 * 标签+文本
 */
public class JLabelTextView extends LinearLayout implements JuicerView {

    private TextView label;
    private TextView text;

    private JuicerViewConfig cfg;

    public JLabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(context).inflate(R.layout.jview_detail_text_view, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // In layout previews label, text and cfg stay null, so the setters and render only work at
        // run time.
        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JLabelTextView);
            label = (TextView) rootView.findViewById(R.id._label);
            text = (TextView) rootView.findViewById(R.id._text);

            // Index 2 supplies the label text, with 标签 as the default.
            label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JLabelTextView,
                    2, "标签"));

        }
    }

    public void setText(String content) {
        text.setText(content);
    }

    public void setLabel(String content) {
        label.setText(content);
    }

    /**
     * Display-only, so nothing is written to form data.
     */
    @Override
    public void toFormData(JSONObject parent) {
    }

    @Override
    public void render(JSONObject root, boolean even) {
        // Any JSON type is accepted and shown through toString, e.g. the number 12 shows as "12".
        Object obj = JSONUtil.getObject(root, cfg.jbind, null);
        // A missing or empty value hides the whole row, so a label never shows without a value.
        if (obj == null || StringUtil.isEmpty(obj.toString())) {
            this.setVisibility(GONE);
        } else {
            setText(obj.toString());
            // Visibility is reset because an earlier render with an empty value may have hidden
            // this same view.
            this.setVisibility(VISIBLE);
        }
    }

    @Override
    public ValidateResult validate() {
        // Checks the displayed text, which only setText or render fill.
        return ValidateResult.newInstance(!text.getText().toString().isEmpty(), this);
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
