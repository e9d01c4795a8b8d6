package com.jalvirex.framework.support.pullrefresh.api;

/**
 * 刷新布局接口(目前只作为类型使用)
 */
public interface RefreshLayout {
}
