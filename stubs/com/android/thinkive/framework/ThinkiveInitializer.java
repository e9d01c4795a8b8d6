package com.android.thinkive.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.thinkive.framework.compatible.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside framework's initializer: it holds the Application, posts to the main
 * thread, runs scheduled requests off the main thread and finishes the open activities on exit.
 */
public class ThinkiveInitializer {

    private static ThinkiveInitializer sInstance;

    private Application mApplication;
    private final TaskScheduler mScheduler = new TaskScheduler();
    private final List<Activity> mActivities = new ArrayList<>();

    public static synchronized ThinkiveInitializer getInstance() {
        if (sInstance == null) {
            sInstance = new ThinkiveInitializer();
        }
        return sInstance;
    }

    /**
     * Called once by the app's Application; it starts tracking the open activities.
     */
    public void initialize(Application application) {
        mApplication = application;
        mActivities.clear();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }
        });
    }

    public Context getContext() {
        return mApplication;
    }

    public Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public TaskScheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Finishes every open activity of the app.
     */
    public void exit() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
    }
}
