/*
 * Shortcuts that ask CommonBaseActivity.needPermissions for fixed permission groups; each one only
 * names the permissions and passes the listener through.
 */
package com.valretro.common.activity;

import android.Manifest;

public class PermissionUtil {
    /**
     * Both storage permissions go in one request, so a denial of either reports failure.
     */
    public static void requestExternalStorage(CommonBaseActivity activity,PermissionListener listener){
        activity.needPermissions(listener, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestContact(CommonBaseActivity activity,PermissionListener listener){
        activity.needPermissions(listener, Manifest.permission.READ_CONTACTS);
    }

    public static void requestPhoneState(CommonBaseActivity activity,PermissionListener listener){
        activity.needPermissions(listener, Manifest.permission.READ_PHONE_STATE);
    }

    public static void requestLocation(CommonBaseActivity activity,PermissionListener listener){
        activity.needPermissions(listener, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
