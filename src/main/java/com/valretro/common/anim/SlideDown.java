/*
 * Shows a view as a panel that slides down from the top of a RelativeLayout over a fading mask,
 * and slides it back up on dismiss. show inflates common_anim_slidedown, puts the view in its
 * content container, adds that layout to the host at full size, and records host and layout in one
 * static Instance. isShow and dismiss read that static state, so one panel is tracked at a time,
 * and a later show overwrites the record. Touching the mask dismisses the panel.
 */
package com.valretro.common.anim;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valretro.common.R;

public class SlideDown {
    private static Instance instance;

    public interface OnDismissListener {
        void onDismissed();
    }

    public static void show(View v, RelativeLayout fromView, long duration) {
        View contentView = LayoutInflater.from(fromView.getContext()).inflate(R.layout.common_anim_slidedown, null);
        View mask = contentView.findViewById(R.id._mask);
        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id._content);
        ll.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The overlay is added at match-parent in both directions, so it covers the whole host.
        fromView.addView(contentView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Y runs from -1.0 to 0 of the parent's height, so the panel starts one full height above
        // its final place and slides down into it.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT
                , 0.0f
                , Animation.RELATIVE_TO_PARENT
                , 0.0f
                , Animation.RELATIVE_TO_PARENT
                , -1.0f
                , Animation.RELATIVE_TO_PARENT
                , 0.0f
        );
        translateAnimation.setDuration(duration);
        // FillAfter keeps the panel in place, and the mask visible, once the animations end.
        translateAnimation.setFillAfter(true);
        ll.startAnimation(translateAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        mask.startAnimation(alphaAnimation);

        // Dismisses on ACTION_DOWN; returning false lets the mask's own touch handling still see
        // the event.
        mask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    dismiss(null);
                }
                return false;
            }
        });

        // Recorded last, so isShow turns true only after the overlay has been added.
        Instance ins = new Instance();
        ins.fromView = fromView;
        ins.contentView = contentView;
        instance = ins;
    }

    public static boolean isShow(){
        return instance!=null;
    }

    /**
     * Does nothing when no panel is shown. The listener fires after the slide-up ends and the
     * overlay is removed.
     */
    public static void dismiss(final OnDismissListener listener) {
        if(instance!=null){
            View mask = instance.contentView.findViewById(R.id._mask);
            View ll = instance.contentView.findViewById(R.id._content);

            // Reverse slide from 0 to -1.0 of the parent's height, fixed at 300 ms rather than the
            // duration given to show.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT
                    , 0.0f
                    , Animation.RELATIVE_TO_PARENT
                    , 0.0f
                    , Animation.RELATIVE_TO_PARENT
                    , 0.0f
                    , Animation.RELATIVE_TO_PARENT
                    , -1.0f
            );
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal and clearing wait for the end of the animation, so isShow stays true
                    // until the slide-out finishes.
                    instance.fromView.removeView(instance.contentView);
                    instance = null;
                    if(listener!=null){
                        listener.onDismissed();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            ll.startAnimation(translateAnimation);

            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f,0.0f);
            alphaAnimation.setDuration(300);
            alphaAnimation.setFillAfter(true);

            mask.startAnimation(alphaAnimation);
        }
    }

    /**
     * Host layout and the overlay added to it, kept so dismiss can find the mask and content and
     * remove the overlay.
     */
    private static class Instance{
        private RelativeLayout fromView;
        private View contentView;
    }

}
