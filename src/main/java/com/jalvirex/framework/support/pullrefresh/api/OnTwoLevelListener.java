package com.jalvirex.framework.support.pullrefresh.api;

/**
 * 二级刷新监听器
 */

public interface OnTwoLevelListener {
    /**
     * 二级刷新触发
     * @param refreshLayout SmartRefreshLayout
     * @return 返回true将会展开二楼状态 返回false都不会展开
     */
    public boolean onTwoLevel(RefreshLayout refreshLayout);
}
