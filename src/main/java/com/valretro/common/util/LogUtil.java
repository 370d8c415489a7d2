/*
 * Writes a message to the debug log in 2048-character pieces, so a 5000-character message is
 * logged as 2048, 2048 and 904 characters.
 */
package com.valretro.common.util;

import android.util.Log;

public class LogUtil {

    public static void log(String tag, String msg) {
        final int ONE_SIZE = 2048;
        while (msg.length() > ONE_SIZE) {
            Log.d(tag, msg.substring(0, ONE_SIZE));
            msg = msg.substring(ONE_SIZE);
        }
        Log.d(tag, msg);
    }

}
