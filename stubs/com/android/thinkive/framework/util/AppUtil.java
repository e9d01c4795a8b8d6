package com.android.thinkive.framework.util;

import android.content.Context;

/**
 * Stand-in for the outside framework's app helpers.
 */
public class AppUtil {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
