/*
 * Starts OpenMainActivity with the url and the optional status bar color. The listener from the
 * latest start call is kept in a static field, and _notifyLoginTimeout consults it when a login
 * times out.
 */
package com.jalvirex.fxc.open.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvirex.fxc.open.base.OpenMainActivity;
import com.jalvirex.fxc.open.base.data.OpenPluginOption;

/**
 * 开户插件入口：打开 H5 页面
 */
public class TKOpenPluginManager {

    private static OnPluginListener sListener;

    /**
     * 插件事件监听
     */
    public interface OnPluginListener {
        /**
         * @return true 表示由调用方处理登录超时
         */
        boolean onLoginTimeout(Context context, String url);
    }

    public static void start(Context context, String url, OpenPluginOption option, OnPluginListener listener) {
        // Each start overwrites the previous listener, even with null.
        sListener = listener;
        Intent intent = new Intent(context, OpenMainActivity.class);
        intent.putExtra("url", url);
        if (option != null) {
            intent.putExtra("statusColor", option.getStatusColor());
        }
        // A context that is not an Activity, such as an Application, needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Returns false when no listener was given or when the listener declines.
     */
    public static boolean _notifyLoginTimeout(Context context, String url) {
        return sListener != null && sListener.onLoginTimeout(context, url);
    }
}
