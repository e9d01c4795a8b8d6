/*
 * Holds the status bar color string that TKOpenPluginManager.start passes to OpenMainActivity as
 * the statusColor extra.
 */
package com.jalvirex.fxc.open.base.data;

/**
 * 开户插件的启动选项
 */
public class OpenPluginOption {

    private String mStatusColor;

    public String getStatusColor() {
        return mStatusColor;
    }

    public void setStatusColor(String statusColor) {
        mStatusColor = statusColor;
    }
}
