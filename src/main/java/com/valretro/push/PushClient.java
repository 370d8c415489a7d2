/*
 * Sets up vendor push and the in-app receiver when the application starts. On Xiaomi or Huawei
 * devices, and only in the main process, it registers the matching vendor SDK. It then creates the
 * given MessageReceiver subclass by reflection and registers it on the application context, with
 * its class name as the only action. getDeviceToken exposes a static token field that must already
 * be filled on those brands, and initPushClient starts PushService.
 */
package com.valretro.push;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.valretro.common.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushClient {
    private static final String tag=PushClient.class.getSimpleName();
    public static String deviceToken;
    public static class DeviceTokenException extends Exception{
    }
    private static MessageReceiver messageReceiver;
    /**
     * The receiver class needs a public no-arg constructor, because newInstance creates it.
     */
    public static void registerPush(Application application, Class<? extends MessageReceiver> messageReceiver, String miAppId, String miAppKey){
        Context context=application.getApplicationContext();
        // The brand is lower-cased, so "Xiaomi" and "XIAOMI" both match; shouldInit stops
        // secondary processes from registering again.
        if("xiaomi".equals(Build.BRAND.toLowerCase())&&shouldInit(context)) {
            MiPushClient.registerPush(context, miAppId, miAppKey);
            Log.d(tag,"系统推送: 注册小米推送");
        }
        if("huawei".equals(Build.BRAND.toLowerCase())&&shouldInit(context)){
            HMSAgent.init(application);
            Log.d(tag,"系统推送: 注册华为推送");
            // The handler only logs the result code; nothing here stores a token.
            HMSAgent.Push.getToken(new GetTokenHandler() {
                @Override
                public void onResult(int rst) {
                    Log.d(tag,"系统推送: 华为推送获取token完成， 结果:"+rst);
                }
            });
            Log.d(tag,"系统推送: 华为推送开始获取token");
        }
        try {
            PushClient.messageReceiver=messageReceiver.newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushClient.messageReceiver.getClass().getName());
        // From API 33 a runtime receiver must state whether it is exported; it is not exported
        // here, so broadcasts from other apps don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(PushClient.messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(PushClient.messageReceiver, filter);
        }
    }

    /**
     * On Xiaomi and Huawei devices a null or empty token throws DeviceTokenException; on any other
     * brand it returns null without reading the field.
     */
    public static String getDeviceToken() throws DeviceTokenException{
        if("xiaomi".equals(Build.BRAND.toLowerCase())){
            if(StringUtil.isEmpty(deviceToken)){
                throw new DeviceTokenException();
            }
            return deviceToken;
        }
        if("huawei".equals(Build.BRAND.toLowerCase())){
            if(StringUtil.isEmpty(deviceToken)){
                throw new DeviceTokenException();
            }
            return deviceToken;
        }
        return null;
    }

    public static void initPushClient(Context context) {
        PushService.startService(context);
    }

    /**
     * True only when a running process with this pid is named exactly like the package, which is
     * the main process; a process such as "pkg:remote" returns false.
     */
    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
