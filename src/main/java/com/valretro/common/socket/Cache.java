/*
 * Keeps the last successful reply for a request key both in a static in-memory map and as a JSON
 * file in the app cache directory, named by the MD5 of the key. get checks memory first, falls
 * back to the file, and fills memory from it. put clears the memory entry and writes only the
 * file, so the next get reloads from disk. Both methods are synchronized on the class, which
 * orders reads and writes from different threads.
 */
package com.valretro.common.socket;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Cache {

    /**
     * Holds serialized JSON strings rather than Cache objects, so each get returns a newly parsed
     * object.
     */
    private static final Map<String, String> cacheContainer = new HashMap<>();

    public static synchronized Cache get(Context context, String cacheKey) {
        String cacheJson = cacheContainer.get(cacheKey);
        if (cacheJson != null) {
            try {
                // If parsing the memory copy fails, the code falls through to the file.
                return JSON.parseObject(cacheJson, Cache.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File file = getFile(context, cacheKey);
        if (file.exists()) {
            try {
                JSONObject cacheObject = JSON.parseObject(FileUtil.readFileToString(file));
                Cache cache = new Cache();
                cache.key = cacheObject.getString("key");
                cache.md5 = cacheObject.getString("md5");
                cache.data = cacheObject.getJSONObject("data");

                // Stores the file's JSON text as read, so later gets skip the disk.
                cacheContainer.put(cacheKey, cacheObject.toJSONString());
                return cache;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static synchronized void put(Context context, String cacheKey, String md5, JSONObject data) {
        // Removing first makes the next get read the new file instead of a stale memory copy; if
        // the write below fails, that get finds the old file or nothing.
        cacheContainer.remove(cacheKey);
        File file = getFile(context, cacheKey);
        JSONObject json = new JSONObject();
        json.put("key", cacheKey);
        json.put("md5", md5);
        json.put("data", data);
        try {
            FileUtil.writeStringToFile(json.toJSONString(), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getFile(Context context, String cacheKey) {
        // The socket subdirectory is created on first use.
        File dir = new File(context.getCacheDir() + "/socket/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Hashing gives a fixed-length file name whatever characters the key holds; RestfulHttp
        // builds its keys from JSON text.
        return new File(dir.getAbsolutePath() + "/" + SecurityUtil.md5(cacheKey));
    }

    public String key;

    public String md5;

    public JSONObject data;

}
