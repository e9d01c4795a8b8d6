package com.jalvirex.fxc.trtc;

/**
 * TRTC 常量
 */
public class Constant {
    /**
     * 腾讯云 TRTC 应用的 SDKAppID。0 表示未设置：由宿主 App 赋值，或在 config/item.properties 的
     * TRTC_APPID 中配置（配置为数字时优先）
     */
    public static int SDKAPPID = 0;
}
