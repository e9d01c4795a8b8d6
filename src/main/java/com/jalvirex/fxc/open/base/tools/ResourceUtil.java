/*
 * Resolves a string resource by name in the app's own package and returns its text; an unknown
 * name resolves to id 0.
 */
package com.jalvirex.fxc.open.base.tools;

import android.content.Context;

/**
 * 按名字取资源
 */
public class ResourceUtil {

    public static String getString(Context context, String resName) {
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return context.getResources().getString(id);
    }
}
