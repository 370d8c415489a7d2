/*
 * Uploads a local file as a single streamed HTTP PUT, reports progress in whole percents, and
 * returns true only for a 2xx reply. The two short upload overloads send to the app server's file
 * endpoint, built from Profile.getIp. The long overload sends to the given endpoint and bucket,
 * and all three end in put. getOssPathKey makes the random key the caller uploads under, and
 * getOssPath later returns that key as the fileId.
 */
package com.obratra.app.util;

import android.content.Context;

import com.obratra.app.core.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads files to the object store with HTTP PUT; the server hands each stored key back as a
 * file URL. Every upload is synchronous, so call it from a background task.
 */
public class OssService {

    public interface UploadProgressListener {
        void onProgress(int percent);
    }

    /**
     * A new unique object key with the given extension, e.g. "3f2a….png".
     */
    public static String getOssPathKey(String ext) {
        // The UUID's dashes are removed, leaving 32 hex characters, and ext is appended after a
        // dot as given.
        return UUID.randomUUID().toString().replace("-", "") + "." + ext;
    }

    /**
     * The key itself is the fileId the server expects.
     */
    public static String getOssPath(String key) {
        return key;
    }

    public static boolean upload(Context context, String localPath, String key) {
        // A null listener means no progress callbacks.
        return upload(context, localPath, key, null);
    }

    public static boolean upload(Context context, String localPath, String key, UploadProgressListener listener) {
        // The key becomes the last path segment on the app server, over plain http.
        return put("http://" + Profile.getIp(context) + "/obratra-server/file/" + key, localPath, listener);
    }

    /**
     * Uploads to the bucket at the endpoint a web page gives, path style: endpoint/bucket/key. The
     * store takes the bytes unsigned, so the access keys are not sent.
     */
    public static boolean upload(Context context, String accessKeyId, String accessKeySecret, String endpoint, String bucketName, String localPath, String key, UploadProgressListener listener) {
        String host = endpoint.startsWith("http") ? endpoint : "http://" + endpoint;
        return put(host + "/" + bucketName + "/" + key, localPath, listener);
    }

    /**
     * Any 2xx reply counts as stored; progress runs 0–100 on the calling thread. No local path
     * (nothing picked) answers false.
     */
    private static boolean put(String url, String localPath, UploadProgressListener listener) {
        if (localPath == null) return false;
        File file = new File(localPath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The body is streamed with a declared length, so exactly file.length() bytes must be
            // written. A missing file has length 0, and opening it then throws, which gives false.
            conn.setFixedLengthStreamingMode(file.length());
            // The floor of 1 avoids dividing by zero for an empty file, which sends no chunks and
            // so reports no progress.
            long total = Math.max(file.length(), 1);
            long sent = 0;
            // Starting at -1 makes the first chunk always report.
            int percent = -1;
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                // Reported only when the whole percent changes.
                if (listener != null && (int) (sent * 100 / total) != percent) {
                    percent = (int) (sent * 100 / total);
                    listener.onProgress(percent);
                }
            }
            in.close();
            out.close();
            // The status is read only after the body is closed; for example 201 / 100 is 2 and
            // counts, while 304 / 100 is 3 and does not.
            return conn.getResponseCode() / 100 == 2;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                // Runs on success, failure and exception alike, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }
}
