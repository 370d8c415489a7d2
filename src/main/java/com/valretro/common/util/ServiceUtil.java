/*
 * Checks whether a service of the given class appears among the running services reported by
 * ActivityManager. It compares fully qualified class names exactly and looks at no more than the
 * first 100 entries returned.
 */
package com.valretro.common.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtil {

    /**
     * 判断服务是否启动,context上下文对象 ，cls服务的类
     */
    public static boolean isRunning(Context context, Class<?> cls) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(cls.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

}
