/*
 * Reads screen and system bar sizes from the platform's own dimension resources. It also sets the
 * status bar text style and the navigation bar colour of an activity's window.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenUtil {

    /**
     * {width, height} in px.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Read from the context's resources, so the values follow the current orientation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * In dp when inDp is set (for web pages), else in px (for view padding).
     */
    public static int getStatusBarHeight(Context context, boolean inDp) {
        int px = getSystemDimen(context, "status_bar_height");
        // Conversion goes through PixUtil.px2dip, so the result is rounded to the nearest dp.
        return inDp ? PixUtil.px2dip(context, px) : px;
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    /**
     * light true gives light status bar text for dark backgrounds, false dark text for light
     * ones. The other system UI flags are kept.
     */
    public static void setStatusFontStyle(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            // Light text means the absence of SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the bit is
            // cleared here and set for dark text.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static void setNavigationBackgroundColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    private static int getSystemDimen(Context context, String name) {
        // getIdentifier returns 0 when the platform defines no such dimen, so the height is then
        // reported as 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
