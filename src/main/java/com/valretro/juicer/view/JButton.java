/*
 * A button that takes part in the binding interface only as a holder of its parsed config and of
 * the view model handed to it. render and toFormData do nothing, while getValue and validate
 * return null.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JButton extends Button implements JuicerView {

    private JuicerViewConfig cfg;
    private ViewModel viewModel;

    public JButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            // The config is read only outside edit mode, so in the layout editor getConfig returns
            // null.
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JButton);
        }
    }

    public Object getValue() {
        return null;
    }

    public JuicerViewConfig getConfig() {
        return cfg;
    }


    public void render(JSONObject jsonObject, boolean force) {
    }

    public void holdViewModel(ViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void toFormData(JSONObject jsonObject) {

    }
}
