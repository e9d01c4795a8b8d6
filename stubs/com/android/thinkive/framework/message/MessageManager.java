package com.android.thinkive.framework.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.android.thinkive.framework.config.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Properties;

/**
 * Stand-in for the outside framework's message bus between the H5 page and native code. A page
 * message goes to the handler class registered for its funcNo in assets/config/message.properties;
 * sendMessage calls callMessage(json) in the page of the web screen that is showing.
 */
public class MessageManager {

    private static MessageManager sInstance;

    private Properties mHandlers;
    private WeakReference<WebView> mPage = new WeakReference<>(null);

    public static synchronized MessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
        return sInstance;
    }

    public static MessageManager getInstance(Context context) {
        return getInstance();
    }

    public String buildMessageReturn(int errorNo, String errorInfo, JSONArray results) {
        JSONObject json = new JSONObject();
        try {
            json.put("error_no", errorNo);
            json.put("error_info", errorInfo == null ? "" : errorInfo);
            json.put("results", results == null ? new JSONArray() : results);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Called by the web screen that shows: later messages go to its page.
     */
    public void setPage(WebView page) {
        mPage = new WeakReference<>(page);
    }

    /**
     * Hands a message from the page of the given activity to its handler and returns its answer.
     */
    public String callMessage(Activity activity, String message) {
        try {
            JSONObject json = new JSONObject(message);
            int funcNo = json.optInt("funcNo", -1);
            if (mHandlers == null) {
                mHandlers = ConfigManager.load(activity, "config/message.properties");
            }
            String className = mHandlers.getProperty(String.valueOf(funcNo));
            if (className == null) {
                return buildMessageReturn(-1, "funcNo " + funcNo + " 不存在", null);
            }
            IMessageHandler handler = (IMessageHandler) Class.forName(className).newInstance();
            AppMessage appMessage = new AppMessage(funcNo, json);
            appMessage.mCurActivity = activity;
            return handler.handlerMessage(activity, appMessage);
        } catch (Exception e) {
            return buildMessageReturn(-1, e.toString(), null);
        }
    }

    public void sendMessage(final AppMessage message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView page = mPage.get();
                if (page == null) {
                    return;
                }
                JSONObject json = message.getContent() == null ? new JSONObject() : message.getContent();
                try {
                    json = new JSONObject(json.toString());
                    json.put("funcNo", String.valueOf(message.getMsgNo()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                page.loadUrl("javascript:callMessage(" + JSONObject.quote(json.toString()) + ")");
            }
        });
    }
}
