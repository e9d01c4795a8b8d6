/*
 * Declares the factory that builds a RefreshFooter for a given Context and RefreshLayout.
 */
package com.jalvirex.framework.support.pullrefresh.api;

import android.content.Context;

/**
 * 全局默认的Footer样式创建器
 */

public interface DefaultRefreshFooterCreator {

    RefreshFooter createRefreshFooter(Context context, RefreshLayout layout);
}
