/*
 * Thin wrappers over android.util.Log. The one-argument forms use the tag FXC_OPEN, and
 * String.valueOf turns a null message into the text "null".
 */
package com.jalvirex.fxc.open.base.tools;

import android.util.Log;

/**
 * 开户插件的日志，无 tag 时统一用 TAG
 */
public class MyLogger {

    private static final String TAG = "FXC_OPEN";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
