/*
 * A LinearLayout that, when built from XML attributes outside the layout editor, swaps its top
 * padding for the status bar height from ScreenUtil and keeps its other padding.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valretro.common.util.ScreenUtil;

public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            int statusBarHeight = ScreenUtil.getStatusBarHeight(getContext(), false);
            setPadding(getPaddingLeft(), statusBarHeight, getPaddingRight(), getPaddingBottom());
        }
    }
}
