/*
 * A TextView bound to the field named by jbind: render shows any value as text, and getValue and
 * toFormData give back the trimmed text. validate enforces a non-empty value plus optional minimum
 * and maximum lengths from the config.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JTextView extends TextView implements JuicerView {

    private JuicerViewConfig cfg;
    private ViewModel viewModel;

    public JTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (! isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JTextView);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        JSONUtil.putString(formData, cfg.jbind, (String) getValue());
    }

    @Override
    public void render(JSONObject viewData, boolean first) {
        Object valObj = JSONUtil.getObject(viewData, cfg.jbind, null);
        // Non-string values show through String.valueOf, e.g. 12 becomes "12"; a missing or null
        // value clears the text.
        setText(valObj != null ? String.valueOf(valObj) : "");
    }

    @Override
    public Object getValue() {
        return getText().toString().trim();
    }

    @Override
    public ValidateResult validate() {

        // Length checks use the trimmed text, so "  ab " counts as length 2.
        String value = getText().toString().trim();

        // Empty text fails whatever the configured lengths are.
        if (value.isEmpty()) {
            return ValidateResult.newInstance(false, this);
        }

        // A limit of 0 means no limit; e.g. with min 3 and max 10, "ab" fails here, "abcd" passes
        // both checks.
        if ((getConfig().jvalidateMinLength != 0) &&
                value.length() < getConfig().jvalidateMinLength) {
            return ValidateResult.newInstance(false, this);
        }

        if ((getConfig().jvalidateMaxLength != 0) &&
                value.length() > getConfig().jvalidateMaxLength) {
            return ValidateResult.newInstance(false, this);
        }

        return ValidateResult.newInstance(true, this);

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
