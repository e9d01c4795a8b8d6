/*
 * Shows a short Toast with the given text. Call it on a thread with a Looper, usually the main
 * thread.
 */
package com.jalvirex.fxc.open.base.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 公共方法
 */
public class Common {

    /**
     * 短提示
     */
    public static void tips(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
