/*
 * Process-wide holder of the Application that the support utilities read through
 * getInstance().getApplication(). initialize must run first, because until then mApplication is
 * null and each preference lookup gets a null context.
 */
package com.jalvirex.framework.support;

import android.app.Application;

import com.android.thinkive.framework.util.PreferencesUtil;

/**
 * 框架支持库入口，持有 Application
 */
public class TKFrameworkSupport {

    private static TKFrameworkSupport sInstance;

    private Application mApplication;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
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

    /**
     * 是否已签署隐私协议，由接入的App签署后写入 PreferencesUtil 的 "isSignPrivacyAgreement"
     */
    public boolean isSignPrivacyAgreement() {
        return PreferencesUtil.getBoolean(mApplication, "isSignPrivacyAgreement", false);
    }
}
