package com.jalvirex.framework.support;

import android.app.Application;

/**
 * 框架支持库入口，持有 Application
 */
public class TKFrameworkSupport {

    private static TKFrameworkSupport sInstance;

    private Application mApplication;

    public static synchronized TKFrameworkSupport getInstance() {
        if (sInstance == null) {
            sInstance = new TKFrameworkSupport();
        }
        return sInstance;
    }

    public void initialize(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }
}
