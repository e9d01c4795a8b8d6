/*
 * Keeps a process-wide registry from event tag to permission interceptor, so
 * TKPermission.Builder.request can hand a tagged request to outside code before any system
 * request. There are two maps, one for the legacy callback and one for the V2 callback.
 * Registration keeps the first interceptor given for each key, and removal and lookup use exact
 * keys. The notify methods return the matching interceptor's answer, or false when the tag is
 * empty or unregistered, which lets the request go on.
 */
package com.jalvirex.framework.support.grand;

import android.app.Activity;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TkPermissionsIntercepter implements IPermissionsIntercept {

    private static TkPermissionsIntercepter mInstance;

    /**
     * Builds the instance lazily on the first call, with creation guarded by the class lock.
     */
    public static TkPermissionsIntercepter getInstance() {
        if (mInstance == null) {
            synchronized (TkPermissionsIntercepter.class) {
                if (mInstance == null) {
                    mInstance = new TkPermissionsIntercepter();
                }
            }
        }
        return mInstance;
    }

    /**
     * Concurrent maps let interceptors be added and removed from other threads while a notify
     * method iterates, without ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, IPermissionsIntercept> interceptMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, IPermissionsInterceptV2> interceptV2Map = new ConcurrentHashMap<>();

    /**
     * @param eventKeys 权限申请请求eventKey
     * @param intercept 权限申请拦截器
     */
    @Deprecated
    public void addIntercept(String[] eventKeys, IPermissionsIntercept intercept) {
        if (eventKeys != null) {
            for (String key : eventKeys) {
                // Each null interceptor or empty key is skipped on its own, and a null array is
                // ignored.
                if (intercept == null || TextUtils.isEmpty(key)) {
                    continue;
                }

                // The first interceptor registered for a key wins. To replace it, remove the key
                // first.
                if (!interceptMap.containsKey(key)) {
                    interceptMap.put(key, intercept);
                }
            }
        }
    }

    /**
     * @param eventKeys 权限申请请求eventKey
     * @param intercept 权限申请拦截器
     */
    public void addIntercept(String[] eventKeys, IPermissionsInterceptV2 intercept) {
        if (eventKeys != null) {
            for (String key : eventKeys) {
                if (intercept == null || TextUtils.isEmpty(key)) {
                    continue;
                }

                // Same first-wins rule as the legacy map.
                if (!interceptV2Map.containsKey(key)) {
                    interceptV2Map.put(key, intercept);
                }
            }
        }
    }

    /**
     * 移除拦截eventKeys
     */
    @Deprecated
    public void removeIntercept(String[] eventKeys) {
        if (eventKeys != null) {
            for (String key : eventKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Removing a key that is not registered does nothing.
                interceptMap.remove(key);
            }
        }
    }

    /**
     * 移除拦截eventKeys
     */
    public void removeInterceptV2(String[] eventKeys) {
        if (eventKeys != null) {
            for (String key : eventKeys) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                interceptV2Map.remove(key);
            }
        }
    }

    @Deprecated
    public boolean onNotifyIntercept(String eventKey, String[] permissions, TKPermission.Requester requester) {
        // Walks the entries and returns the result of the interceptor whose key equals eventKey.
        // With an empty eventKey, no entry matches and the result is false.
        Iterator<Map.Entry<String, IPermissionsIntercept>> it = interceptMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IPermissionsIntercept> entry = it.next();
            if (!TextUtils.isEmpty(eventKey)) {
                String key = entry.getKey();
                if (eventKey.equals(key)) {
                    return entry.getValue()
                            .onPermissonsRequestIntercept(eventKey, permissions, requester);
                }
            }
        }
        return false;
    }

    public boolean onNotifyInterceptV2(Activity activity, String eventKey, String[] permissions, TKPermission.Requester requester, ConcurrentHashMap<String, Object> params) {
        // params comes from Builder.addParams and may be null.
        Iterator<Map.Entry<String, IPermissionsInterceptV2>> it = interceptV2Map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IPermissionsInterceptV2> entry = it.next();
            if (!TextUtils.isEmpty(eventKey)) {
                String key = entry.getKey();
                if (eventKey.equals(key)) {
                    return entry.getValue().onPermissonsRequestInterceptV2(activity, eventKey, permissions, requester, params);
                }
            }
        }
        return false;
    }

    @Deprecated
    @Override
    public boolean onPermissonsRequestIntercept(String eventKey, String[] permissions, TKPermission.Requester requester) {
        return false;
    }

}
