/*
 * Helpers for building views in code: adding a child to a LinearLayout, RelativeLayout or
 * GridLayout with fill-or-wrap sizing and margins given in dp, fading a view in or out, and
 * inflating a layout without a parent. Both addView overloads end in the eight-argument form,
 * which picks the LayoutParams class matching the container.
 */
package com.valretro.common.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ViewUtil {
    /**
     * @param layout     目标layout
     * @param items      元素
     * @param horizontal 宽度是否充满父容器
     * @param vertical   高度是否充满父容器
     */
    public static void addView(ViewGroup layout, View items, boolean horizontal, boolean vertical) {
        // The shorter overload adds no margins.
        addView(layout, items, horizontal, vertical, 0, 0, 0, 0);
    }

    /**
     * @param layout     目标layout
     * @param items      元素
     * @param horizontal 宽度是否充满父容器
     * @param vertical   高度是否充满父容器
     * @param top        top上外边距
     * @param right      right
     * @param bottom     bottom
     * @param left       left
     */
    public static void addView(ViewGroup layout, View items, boolean horizontal, boolean vertical, int top, int right, int bottom, int left) {
        // Margins come in top, right, bottom, left order and are converted from dp with the
        // layout's context; setMargins below takes left, top, right, bottom. For example,
        // addView(l, v, true, false, 4, 0, 8, 0) gives MATCH_PARENT width, WRAP_CONTENT height, 4
        // dp on top and 8 dp below.
        final int topMargin = PixUtil.dip2px(layout.getContext(), top);
        final int rightMargin = PixUtil.dip2px(layout.getContext(), right);
        final int bottomMargin = PixUtil.dip2px(layout.getContext(), bottom);
        final int leftMargin = PixUtil.dip2px(layout.getContext(), left);
        final int w = horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        final int h = vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        // Each branch builds the container's own LayoutParams subclass so that the parent honours
        // the margins.
        if (layout instanceof LinearLayout) {
            LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(w, h);
            layParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            layout.addView(items, layParams);
        } else if (layout instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(w, h);
            layParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            layout.addView(items, layParams);
        } else if (layout instanceof GridLayout) {
            GridLayout.LayoutParams layParams = new GridLayout.LayoutParams();
            layParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            layout.addView(items, layParams);
        } else {
            // Any other ViewGroup, such as a FrameLayout, throws and the child is not added.
            throw new RuntimeException("不支持的layout类型");
        }
    }

    /**
     * 淡入,淡出效果
     */
    public static void fadeIn(View view) {
        // Alpha is zeroed before the view becomes visible so it does not appear at full opacity
        // for a frame; the animator then starts by itself without start().
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(400);
    }
    public static void fadeOut(View view, Animation.AnimationListener listener) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(400);
        // The view animation only changes how the view is drawn; fill-after keeps it drawn
        // transparent, but its visibility and alpha property stay unchanged, so callers hide it in
        // the listener's onAnimationEnd.
        alphaAnimation.setFillAfter(true);
        if (listener != null) {
            alphaAnimation.setAnimationListener(listener);
        }
        view.startAnimation(alphaAnimation);
    }

    public static View inflate(Context ctx, int layout) {
        // With a null root the view comes back without a parent and the layout's root LayoutParams
        // are dropped, so the caller attaches it, for example through addView.
        return LayoutInflater.from(ctx).inflate(layout, null);
    }
}
