package com.android.thinkive.framework.compatible;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside framework's scheduler: each task runs once on a background thread.
 */
public class TaskScheduler {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "tk-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void start(final CallBack.SchedulerCallBack callBack) {
        mExecutor.execute(() -> callBack.handler(new MessageAction()));
    }
}
