/*
 * Provides a loading overlay for a RelativeLayout. One inflated loading view is added over the
 * layout's children while work runs and is removed when it ends. Whether that view has a parent is
 * the only state: showTextLoding and showLoading add it only when it has none, and showReload and
 * hideLoading act only while it is attached. Inside it, a loading panel and a reload panel are
 * swapped by visibility. The volatile showLoadingAnim flag lets a delayed background thread skip
 * starting the spinner if hideLoading has already run.
 */
package com.obratra.app.comp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obratra.R;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ViewUtil;

public class LoadingLayout extends RelativeLayout {
    /**
     * Inflated once with no parent. It stays null in the layout editor preview, so every method
     * other than setLoadingText expects a real runtime instance.
     */
    private ViewGroup loadingView;
    /**
     * Set true when the overlay is added and false in hideLoading. It is written on the calling
     * thread and read in the delayed callback, which is why it is volatile.
     */
    private volatile boolean showLoadingAnim = false;
    private OnReloadListener onReloadListener;

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            loadingView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.loadinglayout, null);
        }
    }

    public void setLoadingText(String text) {
        if (loadingView != null) {
            ((TextView) loadingView.findViewById(R.id._loadingText)).setText(text);
        }
    }

    /**
     * Works like the first branch of showLoading but never starts the icon animation. It does
     * nothing if the overlay is already attached.
     */
    public void showTextLoding() {
        if (loadingView.getParent() == null) {
            showLoadingAnim = true;
            this.addView(loadingView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            loadingView.findViewById(R.id._loadingPanel).setVisibility(VISIBLE);
            loadingView.findViewById(R.id._reloadPanel).setVisibility(GONE);
        }
    }

    public void addAnimLoading() {
        if (loadingView.getParent() != null) {
            // Waits 400 ms off the calling thread, so a load that ends sooner never shows the
            // spinner. If the sleep is interrupted, the trace is printed and the callback still
            // runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HandlerUtil.updateUI(getContext(), new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... results) {
                            // This is false when hideLoading ran during the delay, so an overlay
                            // that was already removed never gets a running animation.
                            if (showLoadingAnim) {
                                ImageView loadingIcon = (ImageView) loadingView.findViewById(R.id._loadingIcon);
                                loadingIcon.setImageResource(R.drawable.anim_loading);
                                loadingIcon.setVisibility(VISIBLE);
                                ((AnimationDrawable) loadingIcon.getDrawable()).start();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public void showReload() {
        if (loadingView.getParent() != null) {
            ImageView loadingIcon = (ImageView) loadingView.findViewById(R.id._reloadIcon);
            loadingIcon.setImageResource(R.drawable.loading_reload);
            loadingView.findViewById(R.id._loadingPanel).setVisibility(GONE);
            loadingView.findViewById(R.id._reloadPanel).setVisibility(VISIBLE);
            // The listener field is read at click time, so a listener set after showReload still
            // receives the click. With no listener set, the click does nothing.
            loadingView.findViewById(R.id._reloadButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onReloadListener != null) {
                        onReloadListener.onReload();
                    }
                }
            });
        }
    }

    public void showLoading() {
        if (loadingView.getParent() == null) {
            showLoadingAnim = true;
            this.addView(loadingView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            loadingView.findViewById(R.id._loadingPanel).setVisibility(VISIBLE);
            loadingView.findViewById(R.id._reloadPanel).setVisibility(GONE);
            addAnimLoading();
        } else {
            loadingView.findViewById(R.id._loadingPanel).setVisibility(VISIBLE);
            loadingView.findViewById(R.id._reloadPanel).setVisibility(GONE);
        }
    }

    public void hideLoading() {
        // Cleared before the attached check, so a pending delayed animation is cancelled even when
        // the overlay is already gone.
        showLoadingAnim = false;
        if (loadingView.getParent() != null) {
            ViewUtil.fadeIn(this);
            ImageView loadingIcon = (ImageView) loadingView.findViewById(R.id._loadingIcon);
            AnimationDrawable loadingAnim = (AnimationDrawable) loadingIcon.getDrawable();
            if (loadingAnim != null) {
                loadingAnim.stop();
            }
            this.removeView(loadingView);
        }
    }

    /**
     * Colours only the overlay, not this layout. Color.parseColor accepts strings such as
     * "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException for an unknown one.
     */
    public void setBackgroundColor(String color) {
        loadingView.setBackgroundColor(Color.parseColor(color));
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        this.onReloadListener = onReloadListener;
    }

    public interface OnReloadListener {
        void onReload();
    }
}
