/*
 * Turns a list of denied permissions into a prompt with one message per line, mapping known
 * permissions to fixed messages and removing duplicates.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.Manifest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TkPermissionUtil {
    public static String permissionDeniedPrompt(List<String> permissions) {
        List<String> names = new ArrayList<>();
        for (String item : permissions) {
            String name = getOpenNeedPermissionsName(item);
            names.add(name);
        }

        // Storage read and write share one message, as do fine and coarse location, so the set
        // keeps each message once. HashSet does not keep the input order, though.
        Set<String> prompts = new HashSet<>(names);
        names.clear();
        names.addAll(prompts);
        StringBuilder builder = new StringBuilder();
        // Lines are joined with "\n" and no trailing newline, so an empty list gives an empty
        // string.
        for (int i = 0; i < names.size(); i++) {
            if (i == names.size() - 1) {
                builder.append(names.get(i));
            } else {
                builder.append(names.get(i));
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * A permission without a matching message is returned unchanged, so the raw permission string
     * appears in the prompt.
     */
    private static String getOpenNeedPermissionsName(String permission) {

        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) ||
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {

            permission = "内存卡读取权限被禁用,无法相册选取";

        } else if (Manifest.permission.CAMERA.equals(permission)) {

            permission = "摄像头权限被禁用,无法拍照或视频";

        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {

            permission = "麦克风权限被禁用,无法视频通话";

        } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {

            permission = "读取设备状态权限被禁用,无法获取手机状态信息";

        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ||
                Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {

            permission = "位置访问权限被禁用,无法获取位置信息";

        }

        return permission;
    }
}
