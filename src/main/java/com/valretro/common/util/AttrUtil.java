/*
 * Reads one styled attribute from an AttributeSet as a String, int or boolean and falls back to a
 * default. Each overload gets a TypedArray for the given styleable array, scans the indices that
 * are actually set, reads the one equal to targetIndex, and recycles the array before returning.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class AttrUtil {

    public static String getAttribute(Context context, AttributeSet attrs, int[] source, int targetIndex, String def) {
        String result = def;
        TypedArray ta = context.obtainStyledAttributes(attrs, source);
        // getIndexCount counts only attributes that carry a value, so an unset attribute leaves
        // def in place. targetIndex is a position within source, not a resource id.
        int indexCount = ta.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int curIndex = ta.getIndex(i);
            if (curIndex == targetIndex) result = ta.getString(curIndex);
        }
        // The TypedArray must go back to the pool after use, and ta is not read after this.
        ta.recycle();
        return result;
    }

    public static int getAttribute(Context context, AttributeSet attrs, int[] source, int targetIndex, int def) {
        int result = def;
        TypedArray ta = context.obtainStyledAttributes(attrs, source);
        int indexCount = ta.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int curIndex = ta.getIndex(i);
            if (curIndex == targetIndex) result = ta.getInt(curIndex, def);
        }
        ta.recycle();
        return result;
    }

    public static boolean getAttribute(Context context, AttributeSet attrs, int[] source, int targetIndex, boolean def) {
        boolean result = def;
        TypedArray ta = context.obtainStyledAttributes(attrs, source);
        int indexCount = ta.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int curIndex = ta.getIndex(i);
            if (curIndex == targetIndex) result = ta.getBoolean(curIndex, def);
        }
        ta.recycle();
        return result;
    }

}
