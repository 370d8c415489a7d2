/*
 * Starts a one-shot linear rotation of a view about its own centre and keeps the end angle
 * afterwards.
 */
package com.valretro.common.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class Rotate {
    public static void rotate(View view, int startAngle, int endAngle,long animTime){
        RotateAnimation rotateAnimation = new RotateAnimation(startAngle, endAngle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(animTime);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setFillAfter(true);
        // Begins 10 ms after the animation's start time.
        rotateAnimation.setStartOffset(10);
        // Attaches the animation rather than starting it, so it begins when the view is next
        // drawn.
        view.setAnimation(rotateAnimation);
    }
}
