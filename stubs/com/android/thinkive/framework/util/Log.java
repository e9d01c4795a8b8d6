package com.android.thinkive.framework.util;

/**
 * Stand-in for the outside framework's logger: android.util.Log under one tag.
 */
public class Log {

    private static final String TAG = "TKFramework";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String msg, Exception e) {
        android.util.Log.e(TAG, String.valueOf(msg), e);
    }
}
