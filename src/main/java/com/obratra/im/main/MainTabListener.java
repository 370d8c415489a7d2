/*
 * Lets the main screen tell a tab to reload or that running state changed.
 */
package com.obratra.im.main;

import android.app.Activity;

public interface MainTabListener {
    void refresh(Activity activity);

    void onRunningStatusChange(boolean active);
}
