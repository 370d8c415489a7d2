/*
 * Lays children out left to right and starts a new row when the next child is wider than the space
 * left inside the horizontal padding. onMeasure measures every child first. When the height is not
 * fixed, it sums the row heights through getDesiredHeight and passes that on as an exact height.
 * onLayout repeats the same row-breaking walk to place the children. The two walks must break rows
 * the same way, or the measured height will not match the layout.
 */
package com.valretro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutHorizontal();
    }

    private void layoutHorizontal() {
        int childCount = getChildCount();
        int parentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

        int curTop = getPaddingTop();
        int curLeft = getPaddingLeft();
        int curRowWidthRemain = parentWidth;
        int curRowMaxHeight = 0;
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // A child wider than the remaining space opens a new row. A child wider than the whole
            // row, say 300 in a 200 row, sits alone at the row start and overflows, and the
            // negative remainder forces the next child onto a new row.
            if (curRowWidthRemain < childWidth) {
                // A row is as tall as its tallest child, so heights 40 and 60 move the next row
                // down by 60.
                curTop += curRowMaxHeight;
                curLeft = getPaddingLeft();
                curRowWidthRemain = parentWidth;
                curRowMaxHeight = 0;
            }
            setChildFrame(child, curLeft, curTop, childWidth, childHeight);
            
            curLeft += childWidth;
            curRowWidthRemain -= childWidth;
            curRowMaxHeight = Math.max(curRowMaxHeight, childHeight);
        }
    }

    private void setChildFrame(View child, int left, int top, int width, int height) {
        child.layout(left, top, left + width, top + height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            // Children must be measured before the height walk below reads their measured sizes.
            // measureChild also runs for gone children, which are skipped later.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // An EXACTLY height is kept. For AT_MOST or UNSPECIFIED, the summed row height is used as
        // an exact height, without clamping to the AT_MOST size.
        if (heightMode != View.MeasureSpec.AT_MOST && heightMode != View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int expectedHeight = getDesiredHeight(MeasureSpec.getSize(widthMeasureSpec));
            int newHeightSpec = MeasureSpec.makeMeasureSpec(expectedHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, newHeightSpec);
        }
    }

    private int getDesiredHeight(int parentWidth) {
        parentWidth -= getPaddingLeft() + getPaddingRight();
        int curRowWidthRemain = parentWidth;
        int curHeight = getPaddingTop() + getPaddingBottom();
        int curRowMaxHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            // As in layout, gone children take no space and do not affect row breaks.
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (curRowWidthRemain < childWidth) {
                curHeight += curRowMaxHeight;
                curRowWidthRemain = parentWidth;
                curRowMaxHeight = 0;
            }
            curRowWidthRemain -= childWidth;
            curRowMaxHeight = Math.max(childHeight, curRowMaxHeight);
        }
        // No break ever closes the last row, so its height is added here. For example, rows of 40
        // and 60 with 10 of vertical padding give 110.
        return curHeight + curRowMaxHeight;
    }
}
