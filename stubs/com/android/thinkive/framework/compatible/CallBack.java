package com.android.thinkive.framework.compatible;

/**
 * Stand-in for the outside framework's callback types.
 */
public class CallBack {

    /**
     * A task that the framework's scheduler runs off the main thread.
     */
    public interface SchedulerCallBack {
        void handler(MessageAction messageAction);
    }
}
