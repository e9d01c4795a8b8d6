package com.jalvirex.framework.support.pullrefresh.api;

/**
 * 头部刷新接口
 */

public interface RefreshHeader extends RefreshInternal {

}
