/*
 * A RelativeLayout that takes part in the JuicerView interface as a pure container: it reads its
 * JuicerViewConfig from XML attributes but holds no value, so rendering, form export and
 * view-model hookup do nothing, while getValue and validate return null.
 */
package com.valretro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.valretro.juicer.R;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

public class JRelativeLayout extends RelativeLayout implements JuicerView {

    private JuicerViewConfig cfg;

    public JRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview no config is read, so getConfig returns null there.
        if (! isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JRelativeLayout);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {

    }

    @Override
    public void render(JSONObject viewData, boolean first) {

    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public ValidateResult validate() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    @Override
    public JuicerViewConfig getConfig() {
        return this.cfg;
    }

    @Override
    public boolean recursiveOnSelect() {
        // Returns true, where the leaf views JSwitch and JTextView return false.
        return true;
    }

}
