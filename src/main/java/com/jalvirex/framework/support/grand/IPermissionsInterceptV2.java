package com.jalvirex.framework.support.grand;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限申请拦截器，返回true表示已接管该次申请，可稍后调用 requester.requestPermissions() 继续
 */
public interface IPermissionsInterceptV2 {

    /**
     * Adds the requesting Activity and a concurrent map of extra params to the older interceptor's
     * arguments. Returning true still means this interceptor owns the request.
     */
    boolean onPermissonsRequestInterceptV2(Activity activity, String eventKey, String[] permissions,
            TKPermission.Requester requester, ConcurrentHashMap<String, Object> params);
}
