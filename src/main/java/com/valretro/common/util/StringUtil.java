/*
 * Small string helpers: blank test, file size text, link detection and URL decoding.
 */
package com.valretro.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;

public class StringUtil {

    /**
     * Null, "" and whitespace-only strings all count as empty.
     */
    public static boolean isEmpty(String s) {
        // trim strips every character at or below a space, so tabs and newlines count as blank
        // too.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Size with one decimal and a unit, e.g. 1258291 gives "1.2M" and 500 gives "500B".
     */
    public static String formatFileSize(long bytes) {
        DecimalFormat df = new DecimalFormat("0.#");
        // Each step divides by 1024; e.g. 1536 gives 1.5 and "1.5K", and exactly 1024 gives "1K"
        // because the pattern drops a zero decimal.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            return df.format(bytes / 1024.0) + "K";
        } else if (bytes < 1024 * 1024 * 1024) {
            return df.format(bytes / 1024.0 / 1024.0) + "M";
        }
        return df.format(bytes / 1024.0 / 1024.0 / 1024.0) + "G";
    }

    public static boolean isLink(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /**
     * Decodes UTF-8 url encoding; text that does not decode is returned as it is.
     */
    public static String urlDecode(String s) {
        if (s == null) return null;
        try {
            // URLDecoder also turns '+' into a space; a broken escape such as "%zz" throws
            // IllegalArgumentException, caught below.
            return URLDecoder.decode(s, "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
