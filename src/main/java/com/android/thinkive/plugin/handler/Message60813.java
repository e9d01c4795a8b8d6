/*
 * Switches app-status handling on or off for the current activity through the shared
 * AppStatusManager. An isNeedAppStatus of "1" enables it, while any other value or a missing key
 * (default "0") disables it. The call always returns code 1.
 */
package com.android.thinkive.plugin.handler;

import android.content.Context;

import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.MessageManager;
import com.jalvirex.account.v4.android.message.handler.BaseMessageHandler;
import com.jalvirex.fxc.open.base.tools.AppStatusManager;

import org.json.JSONObject;

public class Message60813 extends BaseMessageHandler {
    @Override
    public String handlerMessageSync(Context context, AppMessage message) {
        JSONObject jsonObject = message.getContent();
        AppStatusManager manager = AppStatusManager.getInstance();
        manager.enableAppStatus(message.getCurActivity(), "1".equals(jsonObject.optString("isNeedAppStatus","0")));
        return MessageManager.getInstance(context).buildMessageReturn(1, null, null);
    }
}
