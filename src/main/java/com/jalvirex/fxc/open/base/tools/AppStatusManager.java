/*
 * Process-wide holder of the SDK status (normal, force-killed or logout), seeded from the config
 * key FXC.defaultSdkStatus. It also keeps per-activity enable flags keyed by the activity's
 * hashCode. getInstance creates the instance lazily without synchronization, and appStatus is a
 * public field that anyone can write.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;

import com.android.thinkive.framework.config.ConfigManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppStatusManager {
    public final static int STATUS_NORMAL = 0;
    public final static int STATUS_FORCE_KILLED = 1;
    public final static int STATUS_LOGOUT = 2;
    public static AppStatusManager appStatusManager;
    public int appStatus = STATUS_NORMAL;
    /**
     * Keyed by hashCode, so two activities with equal hashes share one entry. Entries are never
     * removed here.
     */
    private final Map<Integer, Boolean> endblePageStatusMap = new ConcurrentHashMap<>();

    private AppStatusManager() {
        String defaultStatus = ConfigManager.getInstance().getSystemConfigValue("FXC.defaultSdkStatus");
        // A missing or unrecognised value leaves appStatus at STATUS_NORMAL.
        if ("0".equals(defaultStatus)) {
            appStatus = AppStatusManager.STATUS_NORMAL;
        } else if ("1".equals(defaultStatus)) {
            appStatus = AppStatusManager.STATUS_FORCE_KILLED;
        } else if ("2".equals(defaultStatus)) {
            appStatus = AppStatusManager.STATUS_LOGOUT;
        }
    }

    public static AppStatusManager getInstance() {
        if (appStatusManager == null) {
            appStatusManager = new AppStatusManager();
        }
        return appStatusManager;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    /**
     * Returns false for a null activity and for one that was never registered.
     */
    public boolean isEnableAppStatus(Activity activity) {
        boolean enable = false;
        if (activity != null) {
            Boolean boolean_enable = endblePageStatusMap.get(activity.hashCode());
            if (boolean_enable != null) {
                enable = boolean_enable;
            }
        }
        return enable;
    }

    public void enableAppStatus(Activity activity, boolean enable) {
        if (activity != null) {
            endblePageStatusMap.put(activity.hashCode(), enable);
        }
    }
}
