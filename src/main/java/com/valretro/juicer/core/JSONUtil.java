/*
 * Reads and writes values in a fastjson object by dotted path, so "user.name" addresses the key
 * "name" inside the nested object under "user". Every typed getter and putter goes through the two
 * private path walkers. Putters create missing intermediate objects; getters return the caller's
 * default when any step of the path is absent.
 */
package com.valretro.juicer.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class JSONUtil {

    public static String getString(JSONObject object, String key, String defVal) {
        Object value = getValueByPath(object, key);
        // The cast does no conversion, so a present value must already be a String; a key mapped
        // to JSON null counts as absent and yields defVal.
        return value != null ? (String) value : defVal;
    }

    public static void putString(JSONObject object, String key, String value) {
        setValueByPath(object, key, value);
    }

    public static int getInt(JSONObject object, String key, int defVal) {
        Object value = getValueByPath(object, key);
        // This is an unboxing cast: the stored value must be an Integer, and a Long or String
        // under the key is not converted.
        return value != null ? (int) value : defVal;
    }

    public static void putInt(JSONObject object, String key, int value) {
        setValueByPath(object, key, value);
    }

    public static long getLong(JSONObject object, String key, long defVal) {
        Object value = getValueByPath(object, key);
        return value != null ? (long) value : defVal;
    }

    public static void putLong(JSONObject object, String key, long value) {
        setValueByPath(object, key, value);
    }

    public static boolean getBoolean(JSONObject object, String key, boolean defVal) {
        Object value = getValueByPath(object, key);
        return value != null ? (boolean) value : defVal;
    }

    public static void putBoolean(JSONObject object, String key, boolean value) {
        setValueByPath(object, key, value);
    }

    public static Object getObject(JSONObject object, String key, Object defVal) {
        Object value = getValueByPath(object, key);
        return value != null ? value : defVal;
    }

    public static void putObject(JSONObject object, String key, Object value) {
        setValueByPath(object, key, value);
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        Object value = getValueByPath(object, key);
        return value != null ? (JSONArray) value : null;
    }

    public static void putJSONArray(JSONObject object, String key, JSONArray value) {
        setValueByPath(object, key, value);
    }

    public static JSONObject getJSONObject(JSONObject object, String key) {
        Object value = getValueByPath(object, key);
        return value != null ? (JSONObject) value : null;
    }

    public static void putJSONObject(JSONObject object, String key, JSONObject value) {
        setValueByPath(object, key, value);
    }

    private static void setValueByPath(JSONObject object, String path, Object value) {
        String[] keys = path.split("\\.");
        int len = keys.length;
        JSONObject tmp = object;
        for (int i = 0; i < len - 1; i++) {
            // On an empty object, "a.b.c" first creates {"a":{"b":{}}} and then puts the value,
            // giving {"a":{"b":{"c":value}}}; containers that already exist are reused, so their
            // sibling keys survive.
            if (tmp.getJSONObject(keys[i]) == null) {
                tmp.put(keys[i], new JSONObject());
            }
            tmp = tmp.getJSONObject(keys[i]);
        }
        tmp.put(keys[len - 1], value);
    }

    private static Object getValueByPath(JSONObject object, String path) {
        String[] keys = path.split("\\.");
        JSONObject tmp = object;
        // The walk stops one short of the last key, so tmp ends on the parent; a path with no dot
        // skips the loop and reads the top level.
        for (int i = 0; i < keys.length - 1; i++) {
            // A missing container makes tmp null, so the walk stops and the result is null; a null
            // object is handled the same way.
            if (tmp == null) break;
            tmp = tmp.getJSONObject(keys[i]);
        }
        return tmp != null ? tmp.get(keys[keys.length - 1]) : null;
    }

}
