/*
 * Resolves a requested URL to an entry in the stored version list and finds the local HTML file
 * for that entry. getWebappInfo reads the list that WebappContext stored and picks the first URL
 * prefix that matches. The matched prefix and its version name the file through
 * WebAppInfo.getCacheFilePath and WebappCache.getAppFile. WebappView calls getWebappInfo and
 * isCached to choose between loading directly, calling downloadWebapp first, or plain network. Its
 * request interceptor calls loadWebapp to serve the stored file.
 */
package com.webapp.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 负责webapp文件加载等管理
 */
public class WebappManager {

    /**
     * webapp url 由 map表 外部key  读取出 对应版本信息
     */
    public static class WebAppInfo {
        public String webappUrl;
        public int webappVersion;

        public String getCacheFilePath() {
            return webappUrl + "_" + webappVersion;
        }//缓存路径规则
    }

    /**
     * 判断该网页本地是否已缓存
     *
     * @param context
     * @param webAppInfo
     * @return
     */
    public static boolean isCached(Context context, WebAppInfo webAppInfo) {
        File file = WebappCache.getAppFile(context, webAppInfo.getCacheFilePath());
        return file.exists();
    }

    /**
     * 下载该webapp
     *
     * @param context
     * @param webAppInfo
     * @param downloadListener
     */
    public static void downloadWebapp(final Context context, final WebAppInfo webAppInfo, final DownloadUtil.DownloadListener downloadListener) {
        final File file = WebappCache.getAppFile(context, webAppInfo.getCacheFilePath());
        // The download writes straight to the final app file. onStart and onProgress are not
        // forwarded; only completion and failure reach the caller's listener.
        DownloadUtil.download(context, webAppInfo.webappUrl, file.getAbsolutePath(), new DownloadUtil.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                downloadListener.onComplete();
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // The partial file is deleted before failure is reported, so a later isCached
                // check does not treat a broken download as present.
                if (file.exists()) file.delete();
                downloadListener.onFailed(errorCode, msg);
            }
        });
    }

    /**
     * 加载本地webapp返回
     *
     * @param context
     * @param uri
     * @return
     */
    public static WebResourceResponse loadWebapp(Context context, Uri uri) {
        WebAppInfo webAppInfo = getWebappInfo(context, uri.toString());
        if (webAppInfo != null) {
            File file = WebappCache.getAppFile(context, webAppInfo.getCacheFilePath());
            if (file.exists()) {
                try {
                    // The file is always served as UTF-8 text/html. Null comes back when there is
                    // no entry, no file, or the file cannot be opened, and the request then falls
                    // through to the network.
                    return new WebResourceResponse("text/html", "utf-8", new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 通过uri查找表信息
     *
     * @param context
     * @param uri
     * @return
     */
    public static WebAppInfo getWebappInfo(Context context, String uri) {
        JSONObject version = null;
        try {
            String localVersionList = KeyValueUtil.getString(WebappContext.WebappVersionListKey, null);
            if (!StringUtil.isEmpty(localVersionList)) {
                version = JSON.parseObject(localVersionList);
            }
        } catch (Exception e) {
            // A stored list that cannot be parsed is treated the same as no list at all.
            return null;
        }
        if (version == null) {
            return null;
        }

        String findUrl = null;
        int versionNumber = -1;
        for (String url : version.keySet()) {
            if (uri.startsWith(url)) {
                findUrl = url;
                versionNumber = version.getIntValue(url);
                break;
            }
        }

        if (findUrl != null) {
            WebAppInfo webAppInfo = new WebAppInfo();
            webAppInfo.webappUrl = findUrl;
            webAppInfo.webappVersion = versionNumber;
            return webAppInfo;
        }

        return null;
    }
}
