/*
 * Collects the JuicerView instances in a view tree by a depth-first walk that visits each parent
 * before its children. It also merges form data from the views marked as form fields into one JSON
 * object.
 */
package com.valretro.juicer.core;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

public final class Juicer {

    public static List<JuicerView> selectJViews(View view, boolean ignoreGone) {
        List<JuicerView> jviews = new LinkedList<>();
        selectJViews(view, ignoreGone, jviews);
        return jviews;
    }

    private static void selectJViews(View view, boolean ignoreGone, List<JuicerView> jviews) {
        // When ignoreGone is set, a GONE view prunes its whole subtree, while INVISIBLE views are
        // still collected.
        if (view.getVisibility() == View.GONE && ignoreGone) return;
        boolean isjview = view instanceof JuicerView;
        if (isjview) {
            jviews.add((JuicerView) view);
        }
        // A JuicerView is added itself even when its recursiveOnSelect() returns false; only its
        // children are skipped.
        if (view instanceof ViewGroup && (isjview ? ((JuicerView) view).recursiveOnSelect() : true)) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, len = vg.getChildCount(); i < len; i++) {
                selectJViews(vg.getChildAt(i), ignoreGone, jviews);
            }
        }
    }

    public static JSONObject toFormData(View view) {
        JSONObject formData = new JSONObject();
        List<JuicerView> jviews = selectJViews(view, true);
        for (JuicerView jview : jviews) {
            if (jview.getConfig().jformfield) {
                // Each matching view writes into the same formData object, in tree order.
                jview.toFormData(formData);
            }
        }
        return formData;
    }

}
