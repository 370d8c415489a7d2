/*
 * Variant of the label-and-edit form field with its own layout and no unit or required-field star.
 * It reads the label, hint and datatype from XML attributes, uses the datatype to pick the
 * keyboard and the type that getText returns, and exchanges that value with the form under
 * cfg.jbind through render and toFormData. The label and hint are set before the edit-mode check,
 * so they also show in layout previews, while cfg and datatype are read only at run time.
 */
package com.obratra.app.jview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * 标签+编辑框2
 */
public class JLabelEditView2 extends LinearLayout implements JuicerView {

    private TextView label;
    private EditText input;
    private JuicerViewConfig cfg;
    private int datatype = 0;                     //显示格式：0字符串，1长整数，2浮点数

    public JLabelEditView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(context).inflate(R.layout.jview_form_input_view2, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // These lookups run in previews too, which is why the label and hint show in the layout
        // editor.
        label = (TextView) rootView.findViewById(R.id._label);
        input = (EditText) rootView.findViewById(R.id._input);

        label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView2,
                4, "标签"));
        input.setHint(AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView2,
                3, ""));

        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JLabelEditView2);

            // Datatype 1 is long, 2 is decimal and 0 is text; any other value keeps the layout's
            // input type and makes getText return null.
            datatype = AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView2,
                    1, 0);

            switch (datatype) {
                case 1: //长整数
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case 2: //浮点数
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                case 0:
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
            }
        }
    }

    public void setText(String text) {
        input.setText(text);
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * Returns the trimmed text for datatype 0, a Long for 1 and a Double for 2, e.g. " 3.5 " gives
     * 3.5. Empty text gives Integer 0 for both numeric types; a decimal parse error is not caught
     * here, so its NumberFormatException reaches the caller.
     */
    public Object getText() {
        switch (datatype) {
            case 1: //长整数
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return 0;
                }
                return Long.parseLong(text);
            case 2: //浮点数
                text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return 0;
                }
                return Double.parseDouble(text);
            case 0:
                return input.getText().toString().trim();
        }
        return null;
    }

    @Override
    public void holdViewModel(ViewModel viewModel) {

    }

    @Override
    public void toFormData(JSONObject parent) {
        // Stores getText under cfg.jbind, so the form data keeps the number type that datatype
        // chose.
        parent.put(cfg.jbind, getText());
    }

    @Override
    public void render(JSONObject root, boolean even) {
        // Shows the bound value in its string form; a missing key gives null.
        setText(root.getString(cfg.jbind));
    }

    @Override
    public ValidateResult validate() {
        // Passes on any non-empty raw text, spaces included, because the check does not trim.
        return ValidateResult.newInstance(!input.getText().toString().isEmpty(), this);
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
}
