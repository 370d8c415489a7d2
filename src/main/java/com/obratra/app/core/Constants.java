package com.obratra.app.core;

import android.content.Context;
import android.os.Environment;

import com.valretro.common.util.SecurityUtil;

import java.io.File;
import java.util.UUID;

/**
 * Local file paths and the card, invite and share links.
 */
public class Constants {

    /**
     * Shared pages are served from the product's site.
     */
    private static final String Host_Share = "http://www.product.example";

    /**
     * Creates the directory when missing and returns its path.
     */
    private static String dir(String path) {
        // The mkdirs result is ignored; the path is returned whether the directory already
        // existed, was created, or could not be made.
        new File(path).mkdirs();
        return path;
    }

    /**
     * 临时目录, emptied by the cache-clearing screen.
     */
    public static String getTmpDir(Context ctx) {
        // For example, <external cache>/tmp, created on every call.
        return dir(ctx.getExternalCacheDir().getAbsolutePath() + "/tmp");
    }

    /**
     * A new unique path in the temp directory; the file itself is not created.
     */
    public static String createTmpLocalUrl(Context ctx) {
        // A dash-free UUID is 32 hex characters with no extension; callers add one, as
        // VideoRecordActivity adds ".mp4".
        return getTmpDir(ctx) + "/" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String createTmpLocalUrl(Context ctx, String fileName) {
        // The name is used as given, so the same fileName always returns the same path, and a new
        // file there replaces the old one.
        return getTmpDir(ctx) + "/" + fileName;
    }

    /**
     * Local cache paths are named by the MD5 of the remote URL, so one URL always maps to one file.
     */
    public static String url2LocalImgUrl(Context ctx, String url) {
        // Images, audio and video use separate directories, so the same URL cached as two types
        // gives two different files.
        return dir(ctx.getFilesDir().getAbsolutePath() + "/app/img") + "/" + SecurityUtil.md5(url);
    }

    public static String url2LocalAudioUrl(Context ctx, String url) {
        return dir(ctx.getFilesDir().getAbsolutePath() + "/app/audio") + "/" + SecurityUtil.md5(url);
    }

    public static String url2LocalVideoUrl(Context ctx, String url) {
        return dir(ctx.getFilesDir().getAbsolutePath() + "/app/video") + "/" + SecurityUtil.md5(url);
    }

    /**
     * Downloaded documents keep their name behind the URL's MD5, so that two files of the same
     * name do not meet.
     */
    public static String fileUrl2PublicLocal(String fileUrl, String fileName) {
        String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // For example, a file named "report.pdf" lands at Downloads/obratra/<md5 of
        // url>_report.pdf.
        return dir(base + "/obratra") + "/" + SecurityUtil.md5(fileUrl) + "_" + fileName;
    }

    /**
     * Ends with "/".
     */
    public static String getPublicImageDir() {
        String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        return dir(base + "/obratra") + "/";
    }

    /**
     * The card contents are the links MainActivity's scanner opens.
     */
    public static String getUserCardQRcode(long userId) {
        return "obratra://userinfo?userId=" + userId;
    }

    public static String getCompanyCardQRcode(long companyId) {
        return "obratra://companyinfo?companyId=" + companyId;
    }

    public static String getProjectCardQRcode(long projectId) {
        return "obratra://projectinfo?projectId=" + projectId;
    }

    public static String getCompanyInviteUrl(long inviteId) {
        // Same form as the other share links: Host_Share, then a path, then the id as a query
        // parameter.
        return Host_Share + "/invite/company?inviteId=" + inviteId;
    }

    public static String getProjectInviteUrl(long inviteId) {
        return Host_Share + "/invite/project?inviteId=" + inviteId;
    }

    public static String getShowShareUrl(long showId) {
        return Host_Share + "/show?showId=" + showId;
    }
}
