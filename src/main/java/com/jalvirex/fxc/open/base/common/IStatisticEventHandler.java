/*
 * Takes native events with a params map through onEvent, and H5 actions with a JSON payload
 * through onH5Event.
 */
package com.jalvirex.fxc.open.base.common;

import org.json.JSONObject;

import java.util.Map;

/**
 * 统计事件处理器
 */
public interface IStatisticEventHandler {

    void onEvent(StatisticEvent event, Map<String, ?> params);

    void onH5Event(String action, JSONObject param);
}
