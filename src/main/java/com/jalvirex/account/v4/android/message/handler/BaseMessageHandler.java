/*
 * Base for H5 message handlers. The framework's handlerMessage call goes straight to the
 * subclass's handlerMessageSync, and the string it returns is the synchronous reply. A result that
 * comes later is sent by returnMessageResultAsync as a new AppMessage under the given msgNo.
 */
package com.jalvirex.account.v4.android.message.handler;

import android.content.Context;

import com.android.thinkive.framework.message.AppMessage;
import com.android.thinkive.framework.message.IMessageHandler;
import com.android.thinkive.framework.message.MessageManager;

import org.json.JSONObject;

/**
 * H5 消息处理基类：同步结果由 handlerMessageSync 返回，异步结果以消息 msgNo 发回页面
 */
public abstract class BaseMessageHandler implements IMessageHandler {

    @Override
    public String handlerMessage(Context context, AppMessage message) {
        return handlerMessageSync(context, message);
    }

    public abstract String handlerMessageSync(Context context, AppMessage message);

    protected void returnMessageResultAsync(JSONObject result, int msgNo) {
        MessageManager.getInstance().sendMessage(new AppMessage(msgNo, result));
    }
}
