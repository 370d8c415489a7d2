/*
 * Static helpers for files on local storage. They delete a single file or a whole directory tree,
 * add up the size of a tree, copy a file through a 128 KB buffer, read and write whole files as
 * UTF-8 text, and hand a file to another app through a view intent. The methods share no state and
 * can be called in any order. getDirSize and deleteDir both walk a tree depth first by calling
 * themselves on each child. The copy and text methods close their streams in finally blocks, so
 * the streams are released even when an IOException propagates.
 */
package com.valretro.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * A path that does not exist is a no-op, and the boolean returned by delete is ignored.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void openInSystemApp(Context context, String file) {
        Log.d(FileUtil.class.getSimpleName(), "打开文件: " + file);
        File _file = new File(file);
        String type = null;
        if (_file.exists()) {
            String fileName = _file.getAbsolutePath();
            // The extension is the last piece after splitting on dots, so /a/report.v2.xlsx gives
            // xlsx. Matching is case-sensitive, so JPG falls to the default case. A name without a
            // dot yields a larger piece that matches no case and also lands in default.
            String end = fileName.split("\\.")[fileName.split("\\.").length - 1];
            String msg = null;
            switch (end) {
                case "doc":
                case "docx":
                    type = "msword";
                    msg = "请安装Word相关office应用";
                    break;
                case "xls":
                case "xlsx":
                    type = "vnd.ms-excel";
                    msg = "请安装Excel相关office应用";
                    break;
                case "pdf":
                    type = "pdf";
                    msg = "请安装PDF相关应用";
                    break;
                case "jpg":
                case "jpeg":
                case "gif":
                case "png":
                    // The image branch starts its intent without FLAG_ACTIVITY_NEW_TASK and
                    // without the availability check used below.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(_file), "image/*");
                    context.startActivity(intent);
                    return;
                case "dwg":
                    type = "dwg";
                    msg = "请安装CAD相关应用";
                    break;
                default:
                    // 其他扩展名按文本打开
                    type = "txt";
                    msg = "请安装TXT相关应用";
                    break;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(_file), "application/" + type);
            if (ActivityUtil.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 复制文件
     *
     * @param s 原文件
     * @param t 新文件
     * @throws IOException
     */
    public static void copyFile(String s, String t, boolean overwrite) throws IOException {
        File source = new File(s);
        File target = new File(t);
        // An existing target is deleted only when overwrite is true; otherwise FileOutputStream
        // still truncates and overwrites it.
        if (target.exists()) {
            if (overwrite) {
                target.delete();
            }
        } else if (!target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            fi = new FileInputStream(source);
            fo = new FileOutputStream(target);
            // Copies in 128 KB chunks. read returns how many bytes it actually filled, so only n
            // bytes of each chunk are written and a short final chunk is not padded.
            byte[] b = new byte[1024 * 128];
            int n = 0;
            while ((n = fi.read(b)) != -1) {
                fo.write(b, 0, n);
            }
            fo.flush(); // 清空缓冲区
        } finally {
            // Either stream is still null if its constructor threw, which is why each close is
            // guarded.
            if (fo != null)
                fo.close();
            if (fi != null)
                fi.close();
        }
    }

    /**
     * 读取文本文件内容
     *
     * @throws IOException
     */
    public static String readFileToString(File file) throws IOException {
        String s = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            // The array is sized from available(), filled by one read call, and decoded as UTF-8,
            // so an empty file gives an empty string.
            byte[] b = new byte[fi.available()];
            fi.read(b);
            s = new String(b, "utf-8");
        } finally {
            if (fi != null) {
                try {
                    // A failure on close is printed rather than thrown, so it cannot replace an
                    // exception raised by the read.
                    fi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return s;
    }

    /**
     * 写入文本文件
     *
     * @throws IOException
     */
    public static void writeStringToFile(String data, File file) throws IOException {
        FileOutputStream fo = null;
        try {
            // FileOutputStream truncates an existing file, so afterwards the file holds exactly
            // data's UTF-8 bytes. The parent directory must already exist.
            fo = new FileOutputStream(file);
            byte[] b = data.getBytes("utf-8");
            fo.write(b);
            fo.flush(); // 清空缓冲区
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取文件夹大小
     */
    public static long getDirSize(File dir) {
        // Adds file lengths recursively and gives 0 for a missing path. A plain file returns its
        // own length, so the method works on files as well as directories. Directory entries add
        // nothing themselves: a directory holding a.txt (10 bytes) and sub/b.txt (5 bytes) gives
        // 15.
        if (!dir.exists()) {
            return 0;
        }

        if (dir.isDirectory()) {
            long size = 0;
            File[] files = dir.listFiles();
            for (File file : files) {
                size = size + getDirSize(file);
            }
            return size;
        } else {
            return dir.length();
        }
    }

    /**
     * 删除文件夹
     */
    public static void deleteDir(File dir) {
        // Children go first because File.delete fails on a non-empty directory. The directory
        // itself is deleted last, and a plain file reaches delete directly.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

}
