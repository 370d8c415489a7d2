/*
 * Attaches a global-layout listener to the first child of the activity's content frame. On each
 * layout it compares the visible window frame with the root view's height to decide whether the
 * keyboard is open, and sets the child's layout height to match. Each call creates an instance
 * that keeps the child, its starting layout height and the last visible bottom it acted on.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * With SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN the window does not resize for the soft keyboard, so the
 * content view is given the visible height while the keyboard covers more than a quarter of the
 * screen, and its own height again when it closes.
 */
public class AndroidBug5497Workaround {

    private final View child;
    private final int originalHeight;
    private int lastVisibleBottom = -1;

    public static void assistActivity(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Nothing is attached when the content frame has no child yet, so this must run after
        // setContentView.
        if (content != null && content.getChildCount() > 0) {
            new AndroidBug5497Workaround(content.getChildAt(0));
        }
    }

    private AndroidBug5497Workaround(View child) {
        this.child = child;
        // This starting layout height is what the child gets back once the keyboard closes.
        this.originalHeight = child.getLayoutParams().height;
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        child.getWindowVisibleDisplayFrame(visible);
        // Returns early when the visible bottom has not moved. This also ends the loop in which
        // the requestLayout below triggers another global layout.
        if (visible.bottom == lastVisibleBottom) return;
        lastVisibleBottom = visible.bottom;
        int fullHeight = child.getRootView().getHeight();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // For example, with a root of 1920 and a visible bottom of 1100, 820 > 480, so the
        // keyboard counts as open and the height becomes 1100. With a bottom of 1920 the
        // difference is 0, so the original height returns.
        params.height = fullHeight - visible.bottom > fullHeight / 4 ? visible.bottom : originalHeight;
        child.requestLayout();
    }
}
