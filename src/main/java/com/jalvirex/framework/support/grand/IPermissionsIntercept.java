package com.jalvirex.framework.support.grand;

/**
 * 权限申请拦截器，返回true表示已接管该次申请
 */
@Deprecated
public interface IPermissionsIntercept {

    /**
     * Receives the event key, the permissions being asked for and their requester.
     */
    boolean onPermissonsRequestIntercept(String eventKey, String[] permissions, TKPermission.Requester requester);
}
