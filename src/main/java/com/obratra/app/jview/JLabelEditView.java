/*
 * Form field that pairs a label with an EditText and an optional unit suffix, all configured from
 * XML attributes in the constructor. The datatype attribute sets both the keyboard type and the
 * Java type that getText later returns, so the two stay in step. The form framework fills the
 * field through render, reads it back through toFormData under the key cfg.jbind, and checks it
 * through validate. In the layout editor the constructor skips that setup, which leaves the child
 * views and cfg null.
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
 * 标签+编辑框
 */
public class JLabelEditView extends LinearLayout implements JuicerView {

    private TextView label;
    private EditText input;
    private TextView unit;
    private JuicerViewConfig cfg;
    private int datatype = 0;                         //显示格式：0字符串，1长整数，2浮点数

    public JLabelEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View rootView = LayoutInflater.from(context).inflate(R.layout.jview_form_input_view, null);
        // The root is inflated without a parent, so it is added here with explicit MATCH_PARENT
        // width and WRAP_CONTENT height.
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Layout previews skip config and attribute lookups, so every field below stays null there
        // and the other methods only work at run time.
        if (!this.isInEditMode()) {
            cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JLabelEditView);
            label = (TextView) rootView.findViewById(R.id._label);
            input = (EditText) rootView.findViewById(R.id._input);
            unit = (TextView) rootView.findViewById(R.id._unit);
            // The unit starts hidden and is shown only when attribute index 5 yields a non-null
            // name or setUnit is called.
            unit.setVisibility(GONE);

            label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView,
                    4, "标签"));
            input.setHint(AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView,
                    3, ""));
            String unitName = AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView,
                    5, null);
            if (unitName != null) {
                unit.setText(unitName);
                unit.setVisibility(VISIBLE);
            }

            // Index 1 gives the datatype, defaulting to 0 (plain text); it also decides which type
            // getText returns.
            datatype = AttrUtil.getAttribute(context, attrs, R.styleable.JLabelEditView,
                    1, 0);

            // A value outside 0 to 2 matches no case, so the input type stays as the layout set it
            // and getText returns null.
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

            // The required-field star appears whenever a validation message is configured,
            // whatever that message is.
            if (cfg.jvalidateMsg != null) {
                rootView.findViewById(R.id.star).setVisibility(VISIBLE);
            }
        }
    }

    public void setText(String text) {
        input.setText(text);
    }

    public void setUnit(String text) {
        // Makes the unit visible even when no unit attribute was given, overriding the
        // constructor's hidden default.
        unit.setText(text);
        unit.setVisibility(VISIBLE);
    }

    public EditText getEditText() {
        return input;
    }

    /**
     * Returns a String for datatype 0, a Long for 1 and a Double for 2. Empty text gives Integer 0
     * rather than Long or Double, and any other datatype gives null. Text such as "-" passes the
     * numeric keyboard but makes the long parse throw NumberFormatException; decimal text that
     * cannot be parsed, such as ".", gives Integer 0.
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
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    return 0;
                }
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
        // Stores getText under cfg.jbind, so a numeric field keeps its number type, e.g. "12" with
        // datatype 1 is stored as 12L and not as a string.
        parent.put(cfg.jbind, getText());
    }

    @Override
    public void render(JSONObject root, boolean even) {
        // Reads the bound value as a string whatever the datatype, so a stored 12.5 shows as
        // "12.5"; fastjson's getString gives null for a missing key.
        setText(root.getString(cfg.jbind));
    }

    @Override
    public ValidateResult validate() {
        // Passes when the raw text is non-empty; unlike getText this does not trim, so input of
        // only spaces passes.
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
