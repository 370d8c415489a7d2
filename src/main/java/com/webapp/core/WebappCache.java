/*
 * Maps names to files under the app's files directory, in three folders: webapp/app, webapp/cache
 * and webapp/resource. Each file is named by the MD5 of the given name, so any string, including a
 * full URL, becomes a flat file name. get and put read and write text in the cache folder. Both
 * are synchronized on the class, so one call cannot read a file while another is writing it.
 * WebappManager uses the app folder for downloaded pages, and WebappView uses the resource folder
 * for images.
 */
package com.webapp.core;

import android.content.Context;

import com.valretro.common.util.FileUtil;
import com.valretro.common.util.SecurityUtil;

import java.io.File;
import java.io.IOException;

/**本地缓存模块 用于本地文件缓存 读写
 *
 */
public class WebappCache {

    /**
     * 获得缓存
     *
     * @param context
     * @param msgId   被缓存的id
     * @return 缓存内容
     */
    public static synchronized String get(Context context, String msgId) {
        // Returns null when the file is missing and also when reading it fails, so callers cannot
        // tell those two cases apart.
        File file = getCacheFile(context, msgId);
        if (file.exists()) {
            try {
                return FileUtil.readFileToString(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 设置缓存
     *
     * @param context
     * @param msgId   被缓存的id
     * @param msg     缓存的内容
     */
    public static synchronized void put(Context context, String msgId, String msg) {
        File file = getCacheFile(context, msgId);
        try {
            // A write failure is only printed; the caller is not told and the old content may
            // remain.
            FileUtil.writeStringToFile(msg, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //获取webapp文件
    public static File getAppFile(Context context, String name) {
        File file = new File(context.getFilesDir() + "/webapp/app");
        // The folder is created on demand each time it is missing, so callers never need to create
        // it first.
        if (!file.exists()) file.mkdirs();
        return new File(file.getAbsolutePath() + "/" + SecurityUtil.md5(name));
    }

    //获取webapp缓存文件
    public static File getCacheFile(Context context, String name) {
        File file = new File(context.getFilesDir() + "/webapp/cache");
        if (!file.exists()) file.mkdirs();
        return new File(file.getAbsolutePath() + "/" + SecurityUtil.md5(name));
    }

    //获取网页图片等静态资源文件
    public static File getResourceFile(Context context, String name) {
        File file = new File(context.getFilesDir() + "/webapp/resource");
        if (!file.exists()) file.mkdirs();
        return new File(file.getAbsolutePath() + "/" + SecurityUtil.md5(name));
    }


}
