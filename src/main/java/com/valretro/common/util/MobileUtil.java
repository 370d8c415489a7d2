/*
 * Opens system screens through intents. These are the package installer for an APK file, the
 * dialer, the SMS composer, this app's details and notification settings, a browser, and a
 * manufacturer's auto-start manager chosen from Build.MANUFACTURER. Most methods build one intent
 * and call startActivity directly, so a missing handler throws ActivityNotFoundException to the
 * caller. openAutoRunManager is the exception: it catches start failures and tries its next
 * candidate.
 */
package com.valretro.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class MobileUtil {

    /**
     * 打开安装包
     */
    public static void openInstallPackage(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package-archive MIME type routes the file to the installer. NEW_TASK lets the call
        // come from a non-activity context.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开系统自带电话拨打界面
     */
    public static void openCall(Context context, String phone) {
        // ACTION_DIAL only fills in the number and does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开系统自带短信界面
     */
    public static void openSms(Context context, String receiver, String content) {
        // A null receiver gives smsto: with no recipient; the message text goes in the sms_body
        // extra.
        Uri uri = Uri.parse("smsto:" + (receiver == null ? "" : receiver));
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", content);
        context.startActivity(it);
    }

    /**
     * 跳转到app详情
     */
    public static void openAppDetail(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: uri names this app, so the settings screen opens on this app's own details
        // page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 打开浏览器，访问网址
     */
    public static void openBrowser(Context context, String url) {
        // The url is parsed as given, so it must carry its own scheme for a browser to match it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static void openNotificationSetting(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package name and uid are sent both as Settings extras and as the plain keys
        // app_package and app_uid, so a screen that reads either set finds them.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        context.startActivity(intent);
    }

    /**
     * 打开自动运行页面
     *
     * @return 是否有权限控制页面
     */
    public static boolean openAutoRunManager(Context context) {
        // Lowercased so the switch matches regardless of case. An unlisted manufacturer leaves the
        // list empty and the method returns false.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        JSONArray jsonArray = new JSONArray();
        switch (manufacturer) {
            case "360": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.yulong.android.coolsafe");
                jsonObject.put("cls", "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "meizu": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.meizu.safe");
                jsonObject.put("cls", "com.meizu.safe.permission.SmartBGActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "oppo": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.coloros.oppoguardelf");
                jsonObject.put("cls", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "vivo": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.iqoo.secure");
                jsonObject.put("cls", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "xiaomi": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.miui.securitycenter");
                jsonObject.put("cls", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "huawei": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.huawei.systemmanager");
                jsonObject.put("cls", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                jsonArray.add(jsonObject);
                break;
            }
            case "samsung": {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.samsung.android.sm_cn");
                jsonObject.put("cls", "com.samsung.android.sm.ui.ram.AutoRunActivity");
                jsonArray.add(jsonObject);
                // This branch lists two candidates, and they are tried in list order.
                jsonObject = new JSONObject();
                jsonObject.put("pkg", "com.samsung.android.sm");
                jsonObject.put("cls", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
                jsonArray.add(jsonObject);
                break;
            }
        }
        if (!jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ComponentName componentName;
                // Each candidate names an explicit component. If that activity is absent or cannot
                // be started, startActivity throws, the error is printed, and the next candidate
                // is tried. The first start that succeeds returns true.
                try {
                    componentName = new ComponentName(jsonObject.getString("pkg"), jsonObject.getString("cls"));
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static boolean isOldOSVersion() {
        // True below API 23, the release that introduced runtime permissions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

}
