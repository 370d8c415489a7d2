/*
 * Gives every activity built on it the day or night theme, and a matching status bar text style,
 * chosen in onCreate from NightActivity.isNightMode(). The theme is set after super.onCreate but
 * before the subclass inflates its layout, so subclasses must call setContentView after
 * super.onCreate. skipSetTheme lets a subclass opt out.
 */
package com.obratra.app.core;

import android.os.Bundle;

import com.obratra.R;
import com.obratra.im.setting.NightActivity;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.util.ScreenUtil;

/**
 * Base of the app's activities: applies the day or night theme before the subclass sets its
 * content view.
 */
public class BaseActivity extends CommonBaseActivity {

    /**
     * Set by a subclass before super.onCreate to keep its own theme (the splash screen does).
     */
    protected boolean skipSetTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!skipSetTheme) {
            // 设置：全局日夜间模式
            boolean nightMode = NightActivity.isNightMode();
            // One nightMode value drives both the theme and the status bar style, so the two
            // always agree.
            setTheme(nightMode ? R.style.NightTheme : R.style.DayTheme);
            // 设置：状态栏字体样式（亮、暗）
            ScreenUtil.setStatusFontStyle(this, nightMode);
        }
    }
}
