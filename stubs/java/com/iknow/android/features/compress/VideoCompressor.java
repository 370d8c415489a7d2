// Stand-in for the video trimmer library's VideoCompressor: video compression is not rebuilt, the
// input video is copied to the destination unchanged.
package com.iknow.android.features.compress;

import android.content.Context;

import com.iknow.android.interfaces.VideoCompressListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompressor {

    public static void compress(Context context, String srcPath, String destPath, VideoCompressListener listener) {
        if (copy(srcPath, destPath)) {
            listener.onSuccess(destPath);
        } else {
            listener.onFailure("视频压缩失败");
        }
        listener.onFinish();
    }

    /**
     * srcPath may be a file:// URL.
     */
    public static boolean copy(String srcPath, String destPath) {
        String path = srcPath.startsWith("file://") ? srcPath.substring("file://".length()) : srcPath;
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
