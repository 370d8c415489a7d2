/*
 * Animates a view between a given on-screen rectangle and the full screen, scaling and fading
 * together over ScaleScreenData.duration. scaleToScreen grows from the rectangle to full size
 * while fading in, and scaleFromScreen reverses this, shrinking while fading out. Both take the
 * scale ratio as the rect size over ScreenUtil.getScreenSize and use the same pivot. The caller's
 * listener is attached only to the scale part.
 */
package com.valretro.common.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.valretro.common.util.ScreenUtil;

public class Scale {
    //放大到屏幕
    public static void scaleToScreen(Context context, ScaleScreenData data, View v, Animation.AnimationListener al) {

        float left = data.x;
        float top = data.y;
        float width = data.width;
        float height = data.height;
        int[] screenSize = ScreenUtil.getScreenSize(context);

        Animation animationSet;
        ScaleAnimation scaleAnimation;
        AlphaAnimation alphaAnimation;

        // The start scale is the rect size over the screen size, for example 270/810 ≈ 0.333 wide
        // and 480/1440 ≈ 0.333 high for the rect in the example below.
        float fromX = width / screenSize[0];
        float fromY = height / screenSize[1];
        // The pivot is the one point that the rect and the screen share, as a fraction of the
        // screen, so the first frame covers the rect: a rect at (100,200) of 270x480 gives
        // 100/810 ≈ 0.123 and 200/1440 ≈ 0.139. A rect as wide (or high) as the screen needs none.
        float pivotX = width == screenSize[0] ? 0 : left / (screenSize[0] - width);
        float pivotY = height == screenSize[1] ? 0 : top / (screenSize[1] - height);
        // RELATIVE_TO_PARENT takes the pivot fractions of the parent's size, so they match the
        // screen fractions only when the view's parent fills the screen.
        scaleAnimation = new ScaleAnimation(fromX, 1.0f, fromY, 1.0f, Animation.RELATIVE_TO_PARENT, pivotX, Animation.RELATIVE_TO_PARENT, pivotY);
        scaleAnimation.setDuration(data.duration);
        // Only the scale animation reports to the listener; both parts share one duration, so its
        // end marks the end of the set.
        scaleAnimation.setAnimationListener(al);

        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(data.duration);

        animationSet = new AnimationSet(context, null);
        ((AnimationSet) animationSet).addAnimation(scaleAnimation);
        ((AnimationSet) animationSet).addAnimation(alphaAnimation);
        v.startAnimation(animationSet);
    }

    //从屏幕尺寸动画缩放到正常
    public static void scaleFromScreen(Context context, ScaleScreenData data, View v, Animation.AnimationListener al) {

        float left = data.x;
        float top = data.y;
        float width = data.width;
        float height = data.height;
        int[] screenSize = ScreenUtil.getScreenSize(context);

        Animation animationSet;
        ScaleAnimation scaleAnimation;
        AlphaAnimation alphaAnimation;

        // The target scale is the rect's share of the screen, and the pivot is computed as in
        // scaleToScreen.
        float toX = width / screenSize[0];
        float toY = height / screenSize[1];
        float pivotX = width == screenSize[0] ? 0 : left / (screenSize[0] - width);
        float pivotY = height == screenSize[1] ? 0 : top / (screenSize[1] - height);
        scaleAnimation = new ScaleAnimation(1.0f, toX, 1.0f, toY, Animation.RELATIVE_TO_PARENT, pivotX, Animation.RELATIVE_TO_PARENT, pivotY);
        scaleAnimation.setDuration(data.duration);
        scaleAnimation.setAnimationListener(al);

        // Fades out while shrinking, the reverse of scaleToScreen.
        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(data.duration);

        animationSet = new AnimationSet(context, null);
        ((AnimationSet) animationSet).addAnimation(scaleAnimation);
        ((AnimationSet) animationSet).addAnimation(alphaAnimation);
        v.startAnimation(animationSet);
    }

    /**
     * Source rectangle in the same pixel units as the screen size (x,y top-left, width, height),
     * and a duration in milliseconds that defaults to 300.
     */
    public static class ScaleScreenData{
        public float x;
        public float y;
        public float width;
        public float height;
        public int duration=300;
    }
}
