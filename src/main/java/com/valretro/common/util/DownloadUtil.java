/*
 * Downloads HTTP resources with GET, either to a file or into memory as text. Every entry point
 * goes through open and copy. open sends the request and rejects any status other than 200. copy
 * streams the body in 8 KB chunks, and fetch joins the two for file targets. download runs fetch
 * on a new thread and posts start, progress, completion and failure to the main looper's handler,
 * so listener methods never run on the worker thread.
 */
package com.valretro.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET downloads: asynchronous with callbacks on the main thread, or synchronous.
 */
public class DownloadUtil {

    /**
     * Bound to the main looper, so every posted listener call runs on the UI thread in the order
     * it was posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Calls arrive on the main thread as onStart, then zero or more onProgress, then onComplete or
     * onFailed.
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(int percent);

        void onComplete();

        void onFailed(int code, String msg);
    }

    /**
     * Progress hook called on the downloading thread; download wraps it to repost each value onto
     * the main thread.
     */
    private interface ProgressCallback {
        void onProgress(int percent);
    }

    /**
     * Downloads on a new thread. A failed download leaves no file behind; code is the HTTP status,
     * or -1 when no response came.
     */
    public static void download(Context context, final String url, final String targetPath, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted before the request starts, so onStart reaches the listener ahead of any
                // progress posted later from this thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                try {
                    fetch(url, targetPath, new ProgressCallback() {
                        @Override
                        public void onProgress(final int percent) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(percent);
                                }
                            });
                        }
                    });
                    // Reached only when fetch returned normally, after the file stream has been
                    // closed.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                } catch (final HttpStatusException e) {
                    // HttpStatusException extends IOException, so it has to be caught first to
                    // keep its status code; other I/O errors report -1.
                    failed(targetPath, listener, e.code, e.getMessage());
                } catch (final IOException e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null on.
                    failed(targetPath, listener, -1, String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }

    /**
     * Synchronous download; throws when the server does not answer 200.
     */
    public static void downloadFile(String url, String targetPath) throws IOException {
        // Runs on the calling thread without progress; on failure the exception propagates and any
        // partly written file stays at targetPath.
        fetch(url, targetPath, null);
    }

    /**
     * Body of the url as UTF-8 text, fetched on the calling thread.
     */
    public static String getNetFile(String url) throws IOException {
        // The whole body is buffered in memory before decoding, so this suits small text
        // resources.
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out, -1, null);
            return new String(out.toByteArray(), "utf-8");
        } finally {
            conn.disconnect();
        }
    }

    private static void fetch(String url, String targetPath, ProgressCallback callback) throws IOException {
        // Opening first means a non-200 answer throws before the target file is created or
        // truncated.
        HttpURLConnection conn = open(url);
        File target = new File(targetPath);
        // Parent directories are created as needed; mkdirs does nothing when they already exist.
        if (target.getParentFile() != null) target.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            // getContentLength is -1 when the server sends no length, which turns progress
            // reporting off in copy.
            copy(in, out, conn.getContentLength(), callback);
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits on connecting and on each read; an expiry surfaces as an IOException,
        // which download reports as -1.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // getResponseCode sends the request and waits for the status line.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is closed here because the caller never receives it on this path.
            conn.disconnect();
            throw new HttpStatusException(code, "下载失败: " + code);
        }
        return conn;
    }

    // Reports each whole percent once; an unknown length (-1) reports nothing.
    private static void copy(InputStream in, OutputStream out, long length, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        // Starts at -1 so the first computed percent, even 0, is always reported.
        int lastPercent = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            if (callback != null && length > 0) {
                // Long arithmetic keeps done * 100 from overflowing for large files; e.g. 8192 of
                // 200000 bytes gives 819200 / 200000 = 4.
                int percent = (int) (done * 100 / length);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    callback.onProgress(percent);
                }
            }
        }
    }

    private static void failed(String targetPath, final DownloadListener listener, final int code, final String msg) {
        // Removes whatever part of the file was written; when no file was made, delete just
        // returns false.
        new File(targetPath).delete();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(code, msg);
            }
        });
    }

    private static void post(Runnable r) {
        mainHandler.post(r);
    }

    private static class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
