/*
 * Initializes the Thinkive framework and then the TKFrameworkSupport layer when the application
 * process starts, after the base Application setup.
 */
package com.jalvirex.fxc.qianhai.qme;

import android.app.Application;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.jalvirex.framework.support.TKFrameworkSupport;

/**
 * 应用入口：初始化框架
 */
public class QmeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ThinkiveInitializer.getInstance().initialize(this);
        TKFrameworkSupport.getInstance().initialize(this);
    }
}
