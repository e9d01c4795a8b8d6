package com.android.thinkive.framework.message;

import android.content.Context;

/**
 * Stand-in for the outside framework's handler contract: a handler registered for a funcNo
 * answers the page's message with the text that the page reads.
 */
public interface IMessageHandler {
    String handlerMessage(Context context, AppMessage message);
}
