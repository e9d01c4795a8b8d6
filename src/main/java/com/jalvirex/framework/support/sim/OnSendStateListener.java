package com.jalvirex.framework.support.sim;

/**
 * 短信发送状态监听器；短信功能已下线，不再回调
 */
@Deprecated
public interface OnSendStateListener {
}
