package com.jalvirex.framework.support.grand;

import java.util.List;

/**
 * 权限申请结果回调
 */
public interface IPermissionCallback {

    /**
     * 申请的权限全部已授权
     */
    void onGrant();

    /**
     * 被拒绝的权限(系统仍会再次询问)
     */
    void onDenied(List<String> permissions);

    /**
     * 被拒绝且勾选了不再询问的权限,需引导用户去设置中开启
     */
    void needShowRationale(List<String> permissions);
}
