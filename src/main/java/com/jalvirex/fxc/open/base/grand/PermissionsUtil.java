/*
 * Turns permission strings into the Chinese names shown to users. It also opens this app's system
 * settings page, where a user can grant permissions that can no longer be requested.
 */
package com.jalvirex.fxc.open.base.grand;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限名称与系统权限设置
 */
public class PermissionsUtil {

    // 插件申请的权限的中文名
    private static final Map<String, String> PERMISSION_NAMES = new HashMap<>();

    static {
        PERMISSION_NAMES.put("android.permission.CAMERA", "相机");
        PERMISSION_NAMES.put("android.permission.RECORD_AUDIO", "麦克风");
        PERMISSION_NAMES.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
    }

    /**
     * 权限的中文名，用"、"连接；没有中文名的用权限本身
     */
    public static String getPermissionsNameStr(Context context, List<String> permissions) {
        StringBuilder builder = new StringBuilder();
        // For example, CAMERA, RECORD_AUDIO and android.permission.READ_CONTACTS give
        // 相机、麦克风、android.permission.READ_CONTACTS. An empty list gives an empty string, because a
        // separator is added only before items after the first.
        for (String permission : permissions) {
            String name = PERMISSION_NAMES.get(permission);
            if (builder.length() > 0) {
                builder.append("、");
            }
            builder.append(name != null ? name : permission);
        }
        return builder.toString();
    }

    /**
     * 打开本应用的系统设置页
     */
    public static void startSystemPermissionSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a context that is not an Activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
