package com.android.thinkive.framework.message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the outside framework's callback registry: a started screen reports its result
 * under the callbackId that its intent carries.
 */
public class TkCallbackManager {

    private static TkCallbackManager sInstance;

    private final Map<String, OnCallbackListener> mListeners = new ConcurrentHashMap<>();

    public interface OnCallbackListener {
        void onCallback(Object params, Map extras);
    }

    public static synchronized TkCallbackManager getInstance() {
        if (sInstance == null) {
            sInstance = new TkCallbackManager();
        }
        return sInstance;
    }

    public void register(String callbackId, OnCallbackListener listener) {
        mListeners.put(callbackId, listener);
    }

    public void unRegister(String callbackId) {
        mListeners.remove(callbackId);
    }

    /**
     * Reports a screen's result to the listener registered under callbackId, if there is one.
     */
    public void sendCallback(String callbackId, Object params, Map extras) {
        OnCallbackListener listener = callbackId == null ? null : mListeners.get(callbackId);
        if (listener != null) {
            listener.onCallback(params, extras);
        }
    }
}
