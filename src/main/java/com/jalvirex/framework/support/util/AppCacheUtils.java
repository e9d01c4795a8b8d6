/*
 * String cache with two backends, chosen on each call by isMemoryCache: a static map that lasts as
 * long as the process, or PreferencesUtil through TKFrameworkSupport's Application. Both methods
 * lock the class, so access to the shared map never overlaps.
 */
package com.jalvirex.framework.support.util;

import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.framework.support.TKFrameworkSupport;

import java.util.HashMap;

/**
 * 按 cacheName + key 缓存字符串；isMemoryCache 为 true 时只在本进程内有效，否则存入 PreferencesUtil
 */
public class AppCacheUtils {

    /**
     * Keyed by cacheName + "_" + key. For example, cacheName user and key id give user_id.
     */
    private static final HashMap<String, String> sMemoryCache = new HashMap<>();

    public static synchronized String readCache(String cacheName, String key, boolean isMemoryCache) {
        if (isMemoryCache) {
            return sMemoryCache.get(cacheName + "_" + key);
        }
        // A missing key returns null here as well, the same as a miss in the memory map.
        return PreferencesUtil.getString(TKFrameworkSupport.getInstance().getApplication(), cacheName + "_" + key, null);
    }

    /**
     * @return 写入的 value
     */
    public static synchronized String witeCache(String cacheName, String key, String value, boolean isMemoryCache) {
        if (isMemoryCache) {
            sMemoryCache.put(cacheName + "_" + key, value);
        } else {
            PreferencesUtil.putString(TKFrameworkSupport.getInstance().getApplication(), cacheName + "_" + key, value);
        }
        return value;
    }
}
