/*
 * Applies a view's binding settings against a data object. jbind is delegated to the view's own
 * render, while jvisible, jenable, jbackground, jheight and jwidth are resolved here and set
 * directly on the view. Any exception is caught and printed, so a failure skips the remaining
 * steps for that view without reaching the caller.
 */
package com.valretro.juicer.core;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

public class JuicerUtil {

    /**
     * 在这里处理jbind,带上数据做视图绑定
     */
    public static void renderView(JuicerView jview, JSONObject data, boolean isNotifyViewdataChanged) {
        try {
            //jbind
            if (jview.getConfig().jbind != null) {
                // 数据绑定视图
                jview.render(data, isNotifyViewdataChanged);
            }
            //jvisible
            if (jview.getConfig().jvisible != null) {
                View view = (View) jview;
                String s = jview.getConfig().jvisible;
                // A leading '!' negates the looked-up value, and a missing key reads as false, so
                // "x" hides the view (GONE) and "!x" shows it.
                boolean visible = s.charAt(0) == '!'
                        ? !JSONUtil.getBoolean(data, s.substring(1), false)
                        : JSONUtil.getBoolean(data, s, false);
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            //jenable
            if (jview.getConfig().jenable != null) {
                View view = (View) jview;
                String s = jview.getConfig().jenable;
                boolean enable = s.charAt(0) == '!'
                        ? !JSONUtil.getBoolean(data, s.substring(1), false)
                        : JSONUtil.getBoolean(data, s, false);
                view.setEnabled(enable);
            }

            //jbackground
            if (jview.getConfig().jbackground != null) {
                View view = (View) jview;
                // Unlike jvisible, this is a plain top-level key, not a dotted path; fastjson's
                // getIntValue gives 0 for a missing key, which clears the background.
                int resId = data.getIntValue(jview.getConfig().jbackground);
                if (resId > 0) {
                    view.setBackground(view.getContext().getDrawable(resId));
                } else {
                    view.setBackground(null);
                }
            }
            //jheight
            if (jview.getConfig().jheight != null) {
                View view = (View) jview;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The value is used as a raw size, so a missing key gives height 0, and -1 or -2
                // act as MATCH_PARENT or WRAP_CONTENT.
                int height = data.getIntValue(jview.getConfig().jheight);
                params.height = height;
                // The params must be set back so the view requests a new layout with the changed
                // size.
                view.setLayoutParams(params);
            }
            //jwidth
            if (jview.getConfig().jwidth != null) {
                View view = (View) jview;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                int width = data.getIntValue(jview.getConfig().jwidth);
                params.width = width;
                view.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
