/*
 * Outcome callback for needPermissions; handling failure is optional and does nothing by default.
 */
package com.valretro.common.activity;

public abstract class PermissionListener {
    public void onPermissionFail(){}
    public abstract void onPermissionSuccess();
}
