/*
 * Static helpers that answer yes-or-no questions about activities, tasks and processes. They query
 * ActivityManager's lists of running tasks and processes and PackageManager's intent resolution.
 * Each call reads the system state at that moment and keeps nothing between calls.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class ActivityUtil {

    /**
     * 判断指定的activity是否是顶级Activity
     * @param context 调用者上下文
     * @param activityClass 指定的Activity
     */
    public static boolean isTop(Context context, Class<? extends Activity> activityClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks lists the most recent task first, so index 0 is the foreground task.
        // Since API 21 it returns only the caller's own tasks. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo topTaskInfo = activityManager.getRunningTasks(2).get(0);
        ComponentName topActivity = topTaskInfo.topActivity;
        // Compares fully qualified class names, so a null top activity gives false.
        return topActivity != null && activityClass.getName().equals(topActivity.getClassName());
    }


    /**
     * 判断Activity是否存在于activity栈中
     * @param context 调用者上下文
     * @param targetActivity 目标Activity
     * @return true--存在; false--不存在
     */
    public static boolean isActivityExists(Context context, Class<?> targetActivity) {
        boolean activityExists = false;
        Intent intent = new Intent(context, targetActivity);
        // resolveActivity returns null when the explicit component is not registered; then the
        // task scan is skipped and the result is false.
        ComponentName cmpName = intent.resolveActivity(context.getPackageManager());
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            //获取到任务栈中，所有appTask
            List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager.getRunningTasks(16);
            for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                // Compares only each task's root activity, so an activity launched on top of
                // another in the same task is not found.
                if (taskInfo.baseActivity.equals(cmpName)) {
                    activityExists = true;
                    break;
                }
            }
        }
        return activityExists;
    }


    /**
     * 判断指定名称的进程是否存在
     *
     * @param context 调用者上下文
     * @param processName 进程名，比如 "com.valretro.kownlook"
     */
    public static boolean isProcessExists(Context context, String processName) {
        boolean isProcessExists = false ;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            // Requires an exact, case-sensitive match of the process name.
            if (processInfo.processName.equals(processName)) {
                isProcessExists = true;
                break;
            }
        }
        return isProcessExists;
    }


    /**
     * 判断某个Intent是否可达（是否在系统中注册并声明）
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        // An empty list means no activity can handle the intent.
        return resolveInfoList.size() > 0;
    }

}
