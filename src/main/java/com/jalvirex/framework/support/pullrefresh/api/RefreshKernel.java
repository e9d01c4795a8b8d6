package com.jalvirex.framework.support.pullrefresh.api;

/**
 * 刷新布局交给 Header/Footer 的内核接口(目前只作为类型使用)
 */
public interface RefreshKernel {
}
