/*
 * A Switch bound to one boolean field named by the config's jbind. render sets the checked state
 * from viewData, toFormData writes it back, and every checked change is pushed to the held
 * ViewModel through triggerPut. Because setChecked fires onCheckedChanged when the state actually
 * changes, a render can also push the value once a view model is held.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JSwitch extends Switch implements JuicerView, CompoundButton.OnCheckedChangeListener {

    private JuicerViewConfig cfg;
    private ViewModel viewModel;

    public JSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JSwitch);
            // Registers itself as the listener only outside edit mode, matching the config read
            // above.
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        JSONUtil.putBoolean(formData, cfg.jbind, isChecked());
    }

    @Override
    public void render(JSONObject viewData, boolean first) {
        // A missing or absent value renders as unchecked.
        setChecked(JSONUtil.getBoolean(viewData, cfg.jbind, false));
    }

    @Override
    public Object getValue() {
        return isChecked();
    }

    @Override
    public ValidateResult validate() {
        return null;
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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skips the push until holdViewModel has been called and when no jbind attribute was
        // given.
        if (viewModel != null && cfg.jbind != null) {
            viewModel.triggerPut(this, cfg.jbind, isChecked);
        }
    }
}
