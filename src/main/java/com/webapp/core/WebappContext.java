/*
 * Holds the WebappSpi that the client supplies and keeps the version list up to date. The version
 * list is a JSON object that maps a URL prefix to an integer version. It is stored in KeyValueUtil
 * under WebappVersionListKey, and WebappManager reads it there. init must run before anything
 * calls getWebappSpi: WebappView's setup calls isDev on it, so a view built earlier hits a null
 * SPI. refreshVersionPackage updates the list in the background and clears the pooled WebView
 * caches only when the list changed. loadVersionList fetches the list on the calling thread, when
 * none is stored or when asked to.
 */
package com.webapp.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.webapp.bridge.PlusNative;

import java.util.Map;
import java.util.TreeMap;

/**
 * Webapp初始化及版本列表获取
 */
public class WebappContext {
    private static final String tag = WebappContext.class.getSimpleName();
    protected static final String WebappVersionListKey = "webapp_version_list"; //版本文件列表
    /**
     * Static and shared by every caller; it stays null until init assigns it.
     */
    private static WebappSpi webappSpi;

    /**
     * 初始化
     *
     * @param context
     * @param webappSpi //由客户端的WebappSpi实现类传入
     */
    public static void init(Context context, WebappSpi webappSpi) {
        WebappContext.webappSpi = webappSpi;

        PlusNative pn = webappSpi.getPlusNative();
        // Registers the client's PlusNative instance together with its runtime class, so the
        // bridge works on the concrete subclass.
        PlusNative.initInvoker(pn, pn.getClass());
    }

    /**
     * 从服务器拉取版本文件
     *
     * @param context
     */
    public static void refreshVersionPackage(final Context context) {
        // Runs on a new thread, so the call returns at once and any failure is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String versionContent = DownloadUtil.getNetFile(webappSpi.getVersionPackageUrl(context));
                    String localVersionContent = KeyValueUtil.getString(WebappVersionListKey, null);
                    // Compares the raw downloaded text with the stored text, so identical content
                    // leaves the store and all WebView caches alone.
                    if (!versionContent.equals(localVersionContent)) {
                        // The text is parsed before it is stored. Invalid JSON throws here, so the
                        // old list is kept and no cache is cleared.
                        JSONObject version = JSON.parseObject(versionContent);
                        //更新
                        KeyValueUtil.put(WebappVersionListKey, versionContent);

                        //post清空所有webapp缓存至webview
                        //仅在版本更新时才清空所有缓存
                        HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                            @Override
                            public void updateUI(Object... objects) {
                                WebappViewPool.clearWebviewCache();
                            }
                        });

                        // A TreeMap sorts the entries by URL, only so the logged list is readable.
                        Map<String, Integer> logMap = new TreeMap<String, Integer>();
                        for (String url : version.keySet()) {
                            int versionTemp = version.getIntValue(url);
                            logMap.put(url, versionTemp);
                        }
                        Log.d(tag, "Webapp版本列表更新: " + JSON.toJSONString(logMap, true));
                    } else {
                        Log.d(tag, "Webapp版本列表无变化");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 同步拉取版本文件列表
     *
     * @param context
     * @param forceFresh 是否立即下载
     */
    public static void loadVersionList(Context context, boolean forceFresh) {
        String localVersionList = KeyValueUtil.getString(WebappVersionListKey, null);
        // Downloads only when no list is stored yet or forceFresh is true; otherwise the call does
        // nothing.
        boolean freshVersionFlag = localVersionList == null || forceFresh;
        if (freshVersionFlag) {
            try {
                String netFile = DownloadUtil.getNetFile(webappSpi.getVersionPackageUrl(context));
                JSONObject version = JSON.parseObject(netFile);
                // Stores the re-serialized JSON rather than the raw download text.
                KeyValueUtil.put(WebappVersionListKey, version.toJSONString());
                Map<String, Integer> logMap = new TreeMap<String, Integer>();
                for (String url : version.keySet()) {
                    int versionTemp = version.getIntValue(url);
                    logMap.put(url, versionTemp);
                }
                Log.d(tag, "Webapp版本: " + JSON.toJSONString(logMap, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static WebappSpi getWebappSpi() {
        return webappSpi;
    }
}
