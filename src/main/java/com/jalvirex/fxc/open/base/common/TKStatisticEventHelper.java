/*
 * Lazily created singleton that forwards every onEvent call to a DefaultStatisticEventHandler,
 * fixed when the instance is built.
 */
package com.jalvirex.fxc.open.base.common;

import java.util.Map;

/**
 * 统计事件入口，事件交给默认的事件处理器
 */
public class TKStatisticEventHelper {

    private static TKStatisticEventHelper sInstance;

    private IStatisticEventHandler mHandler = new DefaultStatisticEventHandler();

    /**
     * synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized TKStatisticEventHelper getInstance() {
        if (sInstance == null) {
            sInstance = new TKStatisticEventHelper();
        }
        return sInstance;
    }

    public void onEvent(StatisticEvent event, Map<String, ?> params) {
        mHandler.onEvent(event, params);
    }
}
