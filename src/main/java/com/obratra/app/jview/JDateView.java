/*
 * A form row that shows a label and a chosen date or time, and opens a picker dialog when tapped.
 * The picker style depends on mode, read from attribute index 1 with default 1. Each pick stores
 * both the formatted string and the millisecond value, shows the string and notifies the optional
 * change listener. time drives validation and form output. timeString is used only by drafts, so a
 * restored row shows the same text without reformatting it.
 */
package com.obratra.app.jview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obratra.R;
import com.obratra.app.core.FormView;
import com.valretro.common.util.AttrUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.core.JuicerView;
import com.valretro.juicer.core.JuicerViewConfig;
import com.valretro.juicer.core.JuicerViewManager;
import com.valretro.juicer.core.ValidateResult;
import com.valretro.juicer.core.ViewModel;

import java.io.File;

public class JDateView extends LinearLayout implements JuicerView, FormView {

    private JuicerViewConfig cfg;

    private TextView label;
    private TextView text;
    private TextView unit;
    /**
     * Optional; every pick checks it for null before calling it.
     */
    private OnDateChangeListener onDateChangeListener;
    /**
     * Selected instant as returned by the picker. A value of 0 means nothing has been picked:
     * validate rejects it and restore leaves the text alone.
     */
    private long time;
    private int mode;
    /**
     * Text exactly as the picker formatted it. It is saved in drafts beside time.
     */
    private String timeString;

    public interface OnDateChangeListener {
        public void onChanged();
    }

    public JDateView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reuses the shared select-row layout; the unit text is blanked because this row shows no
        // unit.
        View v = LayoutInflater.from(context).inflate(R.layout.jview_form_select_view, null);
        addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // In the layout editor setup stops here, so cfg, the text views and the click handler are
        // never set.
        if(isInEditMode()) return;

        cfg = JuicerViewManager.getJviewConfig(this, attrs, R.styleable.JDateView);

        label = (TextView) v.findViewById(R.id._label);
        text = (TextView) v.findViewById(R.id._text);
        unit = (TextView) v.findViewById(R.id._unit);
        unit.setText("");

        // Label and placeholder come from attribute indices 3 and 4, with the given strings as
        // fallbacks.
        label.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JDateView, 3, "标签"));
        text.setText(AttrUtil.getAttribute(context, attrs, R.styleable.JDateView, 4, "文本"));
        mode = AttrUtil.getAttribute(context, attrs, R.styleable.JDateView, 1, 1);

        // The star is only ever made visible here and never hidden, so without a validation
        // message it keeps the layout's own visibility.
        if(cfg.jvalidateMsg != null) {
            v.findViewById(R.id.star).setVisibility(View.VISIBLE);
        }

        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The keyboard is hidden first and the picker opens only from the hide callback,
                // so the dialog never appears while the keyboard is still being dismissed.
                KeyboardUtil.hide((Activity) v.getContext(), new KeyboardUtil.OnHideListener() {
                    @Override
                    public void onHided() {
                        // mode 1: date, 2: time, 3: date and time
                        switch (mode) {
                            // In each case the current time is passed as the picker's starting
                            // value, which is 0 before the first pick. The three cases differ only
                            // in the flag number and the format pattern.
                            case 1:
                                DialogUtil.datepicker((Activity) context, 7, "yyyy-MM-dd", time, new DialogUtil.OnDateSelectedListener() {
                                    @Override
                                    public void onSelected(String dateString, long time) {
                                        timeString = dateString;
                                        // JDateView.this is needed because the callback parameter
                                        // named time shadows the field.
                                        JDateView.this.time = time;
                                        text.setText(dateString);
                                        if (onDateChangeListener != null) {
                                            onDateChangeListener.onChanged();
                                        }
                                    }
                                });
                                break;
                            case 2:
                                // Same handling as mode 1, but with an hours-and-minutes format.
                                DialogUtil.datepicker((Activity) context, 24, "HH:mm", time, new DialogUtil.OnDateSelectedListener() {
                                    @Override
                                    public void onSelected(String dateString, long time) {
                                        timeString = dateString;
                                        JDateView.this.time = time;
                                        text.setText(dateString);
                                        if (onDateChangeListener != null) {
                                            onDateChangeListener.onChanged();
                                        }
                                    }
                                });
                                break;
                            case 3:
                                // Same handling, with a format that combines date and time.
                                DialogUtil.datepicker((Activity) context, 31, "yyyy-MM-dd HH:mm", time, new DialogUtil.OnDateSelectedListener() {
                                    @Override
                                    public void onSelected(String dateString, long time) {
                                        timeString = dateString;
                                        JDateView.this.time = time;
                                        text.setText(dateString);
                                        if (onDateChangeListener != null) {
                                            onDateChangeListener.onChanged();
                                        }
                                    }
                                });
                                // A mode other than 1, 2 or 3 matches no case, so tapping the row
                                // then does nothing.
                                break;
                        }
                    }
                });
            }
        });
    }

    public void setOnDateChangeListener(OnDateChangeListener onDateChangeListener) {
        this.onDateChangeListener = onDateChangeListener;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void render(JSONObject model, boolean disabled) {

    }

    @Override
    public void saveDraft(JSONObject draft, File files) {
        // The draft uses two keys: the bound key holds the milliseconds, and the bound key plus
        // TimeString holds the text. restore reads the same two keys.
        draft.put(cfg.jbind, getTime());
        draft.put(cfg.jbind + "TimeString", timeString);
    }

    @Override
    public void restore(JSONObject draft, File files) {
        // getLongValue yields 0 for a missing key, so with no draft entry time stays 0 and the
        // placeholder text remains.
        time = draft.getLongValue(cfg.jbind);
        timeString = draft.getString(cfg.jbind + "TimeString");
        if (time > 0) {
            text.setText(timeString);
        }
    }

    @Override
    public void toFormData(JSONObject formData) {
        // Sends only the milliseconds, which is 0 when nothing was picked.
        formData.put(cfg.jbind, getTime());
    }

    @Override
    public ValidateResult validate() {
        // Valid once any pick has produced a positive time.
        return ValidateResult.newInstance(time > 0, this);
    }

    @Override
    public JuicerViewConfig getConfig() {
        return cfg;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void holdViewModel(ViewModel upstreamModel) {

    }

    @Override
    public boolean recursiveOnSelect() {
        return false;
    }

    public void setLabel(String label) {
        this.label.setText(label);
    }
}
