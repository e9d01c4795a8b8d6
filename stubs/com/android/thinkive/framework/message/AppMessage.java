package com.android.thinkive.framework.message;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Stand-in for the outside framework's message: its number, its JSON content and the activity
 * of the page that sent it.
 */
public class AppMessage {

    private final int mMsgNo;
    private final JSONObject mContent;
    Activity mCurActivity;

    public AppMessage(int msgNo, JSONObject content) {
        mMsgNo = msgNo;
        mContent = content;
    }

    public int getMsgNo() {
        return mMsgNo;
    }

    public JSONObject getContent() {
        return mContent;
    }

    public Activity getCurActivity() {
        return mCurActivity;
    }
}
