/*
 * Forwards a permission request to TKPermission for the given activity, chaining the permissions
 * and callback before request so that the result reaches the callback.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;

import com.jalvirex.framework.support.grand.TKPermission;

/**
 * 权限申请，结果交给 AbsPermissionCallback 提示
 */
public class PermissionTools {

    public static void showPermissionDescription(Activity activity, String[] permissions, AbsPermissionCallback callback) {
        TKPermission.with(activity).permissions(permissions).callback(callback).request();
    }
}
