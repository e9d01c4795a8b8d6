/*
 * Holds the open-account module's UI settings in static fields: switches read once from the system
 * config when the class loads, setters that override them at runtime, and skin values kept in
 * MemoryStorage.
 */
package com.jalvirex.fxc.open.base.common;

import android.text.TextUtils;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.storage.MemoryStorage;
import com.jalvirex.fxc.open.base.R;

/**
 * 开户模块的UI样式配置
 *
 */

public class TKOpenPluginConfig {

    /**
     * Zero means no custom layout was set, and getLoadingViewId then falls back to the module's
     * default loading dialog layout.
     */
    private static int loadingViewId;
    
    // 是否采用H5完成页面
    private static boolean useH5Complete = false;
    
    // 是否沉浸模式
    private static boolean isImmersion;

    // 权限申请拒绝处理方式，默认为4
    private static int permissionDeniedType = 4;

    static {
        // Boolean.parseBoolean yields false for a missing (null) value and for any text other than
        // true, ignoring case.
        useH5Complete = Boolean.parseBoolean(ConfigManager.getInstance().getSystemConfigValue("FXC.useH5Complete"));
        isImmersion = Boolean.parseBoolean(ConfigManager.getInstance().getSystemConfigValue("FXC.isImmersion"));

        String permissionDeniedTypeStr = ConfigManager.getInstance().getSystemConfigValue("FXC.permissionDeniedType");
        // A missing or empty value gives 4; a non-numeric one makes Integer.parseInt throw during
        // class initialization, so the first use of this class fails.
        permissionDeniedType = TextUtils.isEmpty(permissionDeniedTypeStr) ? 4 : Integer.parseInt(permissionDeniedTypeStr);
    }

    public static String getErrorViewDir(){
        String skin = getSkin();
        // A skin of red, for example, turns the path into the errorview-red directory; with no
        // skin the plain errorview directory is used.
        String result = "file:///android_asset/open_sdk/errorview";
        if(!TextUtils.isEmpty(skin)){
            result += "-"+skin;
        }
        return result;
    }

    @Deprecated
    public static String getSkin() {
        MemoryStorage memoryStorage = new MemoryStorage();
        return (String) memoryStorage.loadData("open_skin_name");
    }

    @Deprecated
    public static void setSkin(String skin) {
        MemoryStorage memoryStorage = new MemoryStorage();
        memoryStorage.saveData("open_skin_name", skin);
    }

    @Deprecated
    public static void setSkinColor(String color) {
        MemoryStorage memoryStorage = new MemoryStorage();
        memoryStorage.saveData("open_skin_statusbar_color", color);
    }

    @Deprecated
    public static String getSkinColor() {
        MemoryStorage memoryStorage = new MemoryStorage();
        return (String) memoryStorage.loadData("open_skin_statusbar_color");
    }

    public static int getLoadingViewId() {
		return loadingViewId == 0 ? R.layout.fxc_kh_load_dialog : loadingViewId;
	}

	public static void setCustomLoadingView(int loadingLayId) {
		TKOpenPluginConfig.loadingViewId = loadingLayId;
	}

    public static boolean isUseH5Complete() {
        return useH5Complete;
    }

    /**
     * Overrides the value read from FXC.useH5Complete when the class loaded.
     */
    public static void setUseH5Complete(boolean useH5Complete) {
        TKOpenPluginConfig.useH5Complete = useH5Complete;
    }

    public static int getPermissionDeniedType() {
        return permissionDeniedType;
    }

    @Deprecated
    public static boolean isImmersion() {
        return isImmersion;
    }

    @Deprecated
    public static void setImmersion(boolean isImmersion) {
        TKOpenPluginConfig.isImmersion = isImmersion;
    }
}
