/*
 * Inflates a layout holding a progress bar and a percent label and keeps the two showing the same
 * value.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obratra.R;
import com.valretro.common.util.ViewUtil;

public class ProgressbarView extends LinearLayout {

    private ProgressBar progressBar;
    private TextView percent;

    public ProgressbarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = ViewUtil.inflate(getContext(), R.layout.common_progressbar);
        addView(view);

        progressBar = view.findViewById(R.id.progressbar);
        percent = view.findViewById(R.id.percent);
    }

    /**
     * Writes the same number to both views; 42 shows the bar at 42 and the label "42%". The label
     * is not clamped to the bar's range.
     */
    public void setProgress(int progress){
        progressBar.setProgress(progress);
        percent.setText(progress + "%");
    }
}
