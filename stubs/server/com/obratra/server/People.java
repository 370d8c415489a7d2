// Part of the stand-in for obratra-server: people references (selectInfo) and the index letter.
package com.obratra.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class People {
    /** GB2312 orders its first-level characters by pinyin; these codes start A, B, ... Z, then the end. */
    private static final int[] GB2312_Starts = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062,
            49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290};
    private static final String Letters = "ABCDEFGHJKLMNOPQRSTWXYZ";

    private People() {
    }

    /** The opaque string a people picker sends back for a person. */
    public static String selectInfo(long uid) {
        return "u:" + uid;
    }

    /** The user id of a selectInfo, else 0. */
    public static long resolve(String selectInfo) {
        if (selectInfo == null || !selectInfo.startsWith("u:")) {
            return 0;
        }
        try {
            return Long.parseLong(selectInfo.substring(2));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The user ids of a picker's value: one selectInfo, an array of them, or such an array as text. */
    public static List<Long> resolveAll(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof String && ((String) value).startsWith("[")) {
            value = JSON.parseArray((String) value);
        }
        List<?> items = value instanceof JSONArray ? (JSONArray) value : value == null ? List.of() : List.of(value);
        for (Object item : items) {
            long id = resolve(String.valueOf(item));
            if (id > 0 && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The A-Z index letter of a name: its first Latin letter or pinyin initial, else "#". */
    public static String letter(String name) {
        if (name == null || name.isEmpty()) {
            return "#";
        }
        char c = Character.toUpperCase(name.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        byte[] b = String.valueOf(c).getBytes(Charset.forName("GB2312"));
        int code = b.length == 2 ? (b[0] & 0xff) << 8 | (b[1] & 0xff) : 0;
        for (int i = 0; i < Letters.length(); i++) {
            if (code >= GB2312_Starts[i] && code < GB2312_Starts[i + 1]) {
                return String.valueOf(Letters.charAt(i));
            }
        }
        return "#";
    }
}
