/*
 * Works out the build environment from the manifest meta-data profile on first use and caches it,
 * together with the API address and OSS bucket, in static fields. Each public getter is
 * synchronized and calls readProfile when its own field is still null, so whichever getter runs
 * first fills all three. Under global, ip and ossBucket stay null unless server meta-data is set,
 * so getIp and getOssBucket read the manifest again on every call.
 */
package com.obratra.app.core;

import android.content.Context;
import android.util.Log;

import com.valretro.common.util.MetaUtil;

/**
 * 版本配置环境
 */
public final class Profile {
    private static final String tag = Profile.class.getName();

    /**
     * 环境标识
     */
    private static String channel = "global";

    /**
     * API 请求地址
     */
    private static String ip;

    /**
     * OSS 存储桶
     */
    private static String ossBucket;

    /**
     * 当前环境
     *    dev      开发时模式
     *    test     测试模式
     *    release  发布版本
     */
    private static String profile;

    /**
     * 是否是开发环境
     */
    public static synchronized boolean isDev(Context context) {
        if (profile == null) {
            readProfile(context);
        }

        return "dev".equals(profile);
    }

    /**
     * 是否是测试环境
     */
    public static synchronized boolean isTest(Context context) {
        if (profile == null) {
            readProfile(context);
        }

        return "test".equals(profile);
    }

    /**
     * 获取请求地址的IP
     */
    public static synchronized String getIp(Context context) {
        if (ip == null) {
            readProfile(context);
        }

        return ip;
    }

    /**
     * 获取 OSS 存储桶地址
     */
    public static synchronized String getOssBucket(Context context) {
        if (ossBucket == null) {
            readProfile(context);
        }

        return ossBucket;
    }

    /**
     * Always runs under the class lock, because every caller is a synchronized static method.
     */
    private static void readProfile(Context context) {
        profile = MetaUtil.getMeta(context, "profile");
        Log.d(tag, "配置环境: profile = " + profile);

        // dev gets one fixed address and bucket, test and release share another, and global leaves
        // both fields unchanged.
        switch (profile) {
            case "dev":
                ip = "203.0.113.20";
                ossBucket = "example-file";
                break;
            case "test":
            case "release":
                ip = "203.0.113.48";
                ossBucket = "example-project";
                break;
            case "global":
                break;
        }
        // A manifest meta-data "server" (host:port) overrides the fixed address above.
        String server = MetaUtil.getMeta(context, "server");
        if (server != null) ip = server;
    }
}
