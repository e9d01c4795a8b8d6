/*
 * Declares the factory that builds a RefreshHeader for a given Context and RefreshLayout.
 */
package com.jalvirex.framework.support.pullrefresh.api;

import android.content.Context;

/**
 * 全局默认的Header样式创建器
 */

public interface DefaultRefreshHeaderCreator {

    RefreshHeader createRefreshHeader(Context context, RefreshLayout layout);
}
