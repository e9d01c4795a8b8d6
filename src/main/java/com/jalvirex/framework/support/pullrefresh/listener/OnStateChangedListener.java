package com.jalvirex.framework.support.pullrefresh.listener;

/**
 * 刷新状态改变监听器(目前只作为类型使用)
 */
public interface OnStateChangedListener {
}
