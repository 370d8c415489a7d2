/*
 * Keeps string settings as rows of an ActiveAndroid table, one row per key, with typed getters and
 * setters that convert through strings. Every method is synchronized on the class. Because of
 * that, the read-then-write in put cannot interleave with another call to this class.
 */
package com.valretro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

@Table(name = "t_keyvalue")
public class KeyValueUtil extends Model {

    @Column(name = "key", index = true)
    public String key;

    @Column(name = "value")
    public String value;

    public synchronized static String getString(String key, String def) {
        // Returns def when no row matches; executeSingle takes the first matching row.
        KeyValueUtil keyValueUtil = new Select().from(KeyValueUtil.class).where(
                "key=?", key).executeSingle();
        if (keyValueUtil != null) {
            return keyValueUtil.value;
        }
        return def;
    }

    public synchronized static int getInt(String key, int def) {
        // The default goes through the same parse as a stored value, so a stored non-numeric
        // string throws NumberFormatException.
        return Integer.parseInt(getString(key, String.valueOf(def)));
    }

    public synchronized static long getLong(String key, long def) {
        return Long.parseLong(getString(key, String.valueOf(def)));
    }

    public synchronized static boolean getBoolean(String key, boolean def) {
        // parseBoolean is true only for "true" in any letter case, so any other stored text reads
        // as false.
        return Boolean.parseBoolean(getString(key, String.valueOf(def)));
    }

    public synchronized static void put(String key, String value) {
        // A value that StringUtil.isEmpty accepts deletes the key instead of being stored, so a
        // later get returns the caller's default.
        if (StringUtil.isEmpty(value)) {
            remove(key);
            return;
        }
        String s = getString(key, null);
        // An equal value skips the write. A missing key inserts a new row and an existing key is
        // updated in place, so this method never gives a key a second row.
        if (value.equals(s)) {
            return;
        }
        if (s == null) {
            KeyValueUtil keyValueUtil = new KeyValueUtil();
            keyValueUtil.key = key;
            keyValueUtil.value = value;
            keyValueUtil.save();
        } else {
            new Update(KeyValueUtil.class).set("value=?", value).where("key=?", key).execute();
        }
    }

    public synchronized static void put(String key, int value) {
        put(key, "" + value);
    }

    public synchronized static void put(String key, long value) {
        put(key, "" + value);
    }

    public synchronized static void put(String key, boolean value) {
        put(key, "" + value);
    }

    public synchronized static void remove(String key) {
        new Delete().from(KeyValueUtil.class).where("key=?", key).execute();
    }

    public synchronized static void clear() {
        // The condition 1=1 matches every row.
        new Delete().from(KeyValueUtil.class).where("1=1").execute();
    }

}
