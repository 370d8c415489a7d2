/*
 * A check box bound both ways to a boolean under its jbind key. render sets the checked state from
 * the data, defaulting to false when the key is absent, toFormData writes the state back, and each
 * change of state is pushed to the held view model.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JSONUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JCheckBox extends CheckBox implements JuicerView, CompoundButton.OnCheckedChangeListener {

    private JuicerViewConfig cfg;
    private ViewModel viewModel;

    public JCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JCheckBox);
            // The box listens to itself, so a setChecked from render that changes the state also
            // fires onCheckedChanged and pushes the value to the view model once one is held.
            setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void toFormData(JSONObject jsonObject) {
        JSONUtil.putBoolean(jsonObject, cfg.jbind, isChecked());
    }

    @Override
    public void render(JSONObject data, boolean force) {
        setChecked(JSONUtil.getBoolean(data, cfg.jbind, false));
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public Object getValue() {
        return isChecked();
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }


    @Override
    public void holdViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes made before holdViewModel, or with no jbind configured, are not propagated.
        if (viewModel != null && cfg.jbind != null) {
            viewModel.triggerPut(this, cfg.jbind, isChecked);
        }
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }
}
