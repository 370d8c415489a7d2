/*
 * Shows the bound model value as emoji-aware text and validates its trimmed length; it writes
 * nothing to form data.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import io.github.rockerhieu.emojicon.EmojiconTextView;

public class JEmojiconTextView extends EmojiconTextView implements JuicerView {

    private JuicerViewConfig cfg;

    public JEmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()) return;
        // In the layout editor cfg stays null, so render and validate need a runtime context.
        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JEmojiconTextView);
    }

    @Override
    public void render(JSONObject model, boolean disabled) {
        // 绑定 model
        Object val = JSONUtil.getObject(model, cfg.jbind, null);
        // A missing or null value renders as empty text. Any other value goes through
        // String.valueOf, so the number 42 shows as 42.
        setText(val != null ? String.valueOf(val) : "");
    }


    @Override
    public void holdViewModel(ViewModel upstreamModel) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public void toFormData(JSONObject formData) {

    }

    @Override
    public ValidateResult validate() {
        // The trimmed text must be non-empty, and each length bound applies only when it is
        // nonzero. For example, with min 3 and max 0, "ab" fails and "abcd" passes because a max
        // of 0 sets no upper limit.
        String text = getText().toString().trim();
        if (text.isEmpty()) {
            return ValidateResult.newInstance(false, this);
        }
        else if (getConfig().jvalidateMinLength != 0 && text.length() < getConfig().jvalidateMinLength) {
            return ValidateResult.newInstance(false, this);
        }
        else if (getConfig().jvalidateMaxLength != 0 && text.length() > getConfig().jvalidateMaxLength) {
            return ValidateResult.newInstance(false, this);
        }
        else {
            return ValidateResult.newInstance(true, this);
        }
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }
}
