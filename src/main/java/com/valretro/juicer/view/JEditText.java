/*
 * A text field bound to a value under its jbind key. render shows that value as text, or an empty
 * string when it is absent, while getValue and toFormData give the trimmed text and validate
 * checks it against the configured length limits.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JEditText extends EditText implements JuicerView {

    private JuicerViewConfig cfg;

    public JEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JEditText);
        }
    }

    public void toFormData(JSONObject jsonObject) {
        // getValue trims, so the stored string has no leading or trailing whitespace.
        String text = (String) getValue();
        JSONUtil.putString(jsonObject, cfg.jbind, text);
    }

    @Override
    public void render(JSONObject data, boolean force) {
        Object value = JSONUtil.getObject(data, cfg.jbind, null);
        // Any non-null value is shown through String.valueOf, so a number 12 appears as "12".
        this.setText(value != null ? String.valueOf(value) : "");
    }

    @Override
    public ValidateResult validate() {
        String text = getText().toString().trim();
        // Blank or whitespace-only input fails even when no minimum length is configured.
        if (text.isEmpty()) {
            return ValidateResult.newInstance(false, this);
        }
        // A limit of 0 means no limit, and lengths are of the trimmed text. Example: with min 3
        // and max 10, "ab" fails, " abcd " trims to 4 characters and passes, and 11 characters
        // fail.
        if (getConfig().jvalidateMinLength != 0 && text.length() < getConfig().jvalidateMinLength) {
            return ValidateResult.newInstance(false, this);
        }
        if (getConfig().jvalidateMaxLength != 0 && text.length() > getConfig().jvalidateMaxLength) {
            return ValidateResult.newInstance(false, this);
        }
        return ValidateResult.newInstance(true, this);
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    public Object getValue() {
        return getText().toString().trim();
    }


    public JuicerViewConfig getConfig() {
        return cfg;
    }


    @Override
    public boolean recursiveOnSelect() {
        return false;
    }
}
