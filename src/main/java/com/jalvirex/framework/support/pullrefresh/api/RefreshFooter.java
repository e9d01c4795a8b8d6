package com.jalvirex.framework.support.pullrefresh.api;

/**
 * 尾部刷新接口
 */

public interface RefreshFooter extends RefreshInternal {

    /**
     * 获取设置是否已经加载完成
     * @param noMoreData true:将不会再次触发加载事件
     * @return 是否成功 当刚刚设置 RefreshState.None 等待状态时 会失败
     */
    public boolean setNoMoreData(boolean noMoreData);
}
