/*
 * Formats timestamps for chat and list screens, choosing the pattern by how many calendar days ago
 * the time falls. daysAgo and sameYear compare against the current time in the default time zone,
 * while patterns are rendered with Locale.CHINA.
 */
package com.valretro.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat per call keeps these static methods from sharing one mutable
        // formatter.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date fromString(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chat style: "14:05" today, "昨天 14:05", "03-15 14:05" this year, else with the year.
     */
    public static String formatChatMsg(long millis) {
        int days = daysAgo(millis);
        // A future time gives a negative count and so falls through to the month or year patterns.
        if (days == 0) return format(millis, "HH:mm");
        if (days == 1) return "昨天 " + format(millis, "HH:mm");
        if (sameYear(millis)) return format(millis, "MM-dd HH:mm");
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    /**
     * List style: "14:05" today, "昨天", "03-15" this year, else "2023-03-15".
     */
    public static String formatListMsg(long millis) {
        int days = daysAgo(millis);
        if (days == 0) return format(millis, "HH:mm");
        if (days == 1) return "昨天";
        if (sameYear(millis)) return format(millis, "MM-dd");
        return format(millis, "yyyy-MM-dd");
    }

    // Whole calendar days between the day of millis and today, e.g. 1 for any time yesterday.
    private static int daysAgo(long millis) {
        Calendar day = startOfDay(millis);
        Calendar today = startOfDay(System.currentTimeMillis());
        // Rounding absorbs a 23- or 25-hour day around a daylight-saving change; truncating 23
        // hours / 24 would give 0 instead of 1.
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000.0);
    }

    private static Calendar startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static boolean sameYear(long millis) {
        Calendar c = Calendar.getInstance();
        // The current year is read before the calendar is moved to millis.
        int year = c.get(Calendar.YEAR);
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) == year;
    }
}
