package com.jalvirex.fxc.open.base.grand;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * 权限名称与系统权限设置
 */
public class PermissionsUtil {

    /**
     * 权限的显示名，用"、"连接；系统没有显示名时用权限本身
     */
    public static String getPermissionsNameStr(Context context, List<String> permissions) {
        PackageManager pm = context.getPackageManager();
        StringBuilder builder = new StringBuilder();
        for (String permission : permissions) {
            String name = permission;
            try {
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                CharSequence label = info.loadLabel(pm);
                if (label != null && label.length() > 0) {
                    name = label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (builder.length() > 0) {
                builder.append("、");
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * 打开本应用的系统设置页
     */
    public static void startSystemPermissionSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
