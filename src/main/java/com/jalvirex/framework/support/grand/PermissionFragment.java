/*
 * Headless fragment that asks the system for permissions and reduces the answer to one of three
 * callbacks. requestPermissions stores the callback and starts the system request.
 * onRequestPermissionsResult sorts each refused permission by whether the system would still show
 * a rationale, records each permission as asked in PreferencesUtil, and then reports a single
 * outcome.
 */
package com.jalvirex.framework.support.grand;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.thinkive.framework.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 无界面的Fragment，负责向系统申请权限并分发结果
 */
public class PermissionFragment extends Fragment {

    /**
     * Lets onRequestPermissionsResult ignore results that belong to other requests.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 42;
    private IPermissionCallback mCallback;

    public PermissionFragment() {

    }

    /**
     * 没有需要申请的权限时直接回调 onGrant
     */
    @TargetApi(23)
    public void requestPermissions(List<String> permissions, IPermissionCallback callback) {
        mCallback = callback;
        // Below API 23, with a null list or with an empty list, the method reports a grant at once
        // without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null || permissions.isEmpty()) {
            if (mCallback != null) {
                mCallback.onGrant();
            }
            return;
        }
        requestPermissions(permissions.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 申请被中断时系统返回空数组，不回调
        if (requestCode != PERMISSIONS_REQUEST_CODE || permissions.length == 0) {
            return;
        }
        List<String> deniedList = new ArrayList<>();
        List<String> needShowRationaleList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // 记录已向系统申请过，TKPermission 下次据此判断是否还要显示提示
            PreferencesUtil.putBoolean(getActivity(), "needShowRationale_" + permissions[i], true);
            // Only refused entries are sorted. The preference flag was already written for every
            // entry, granted or not.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // 被拒绝后系统不再要求说明，即勾选了不再询问
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    deniedList.add(permissions[i]);
                } else {
                    needShowRationaleList.add(permissions[i]);
                }
            }
        }
        if (mCallback == null) {
            return;
        }
        // Only one callback fires, and needShowRationale wins. For example, CAMERA refused with
        // "don't ask again" and RECORD_AUDIO refused normally give needShowRationale([CAMERA]),
        // and onDenied is not called.
        if (!needShowRationaleList.isEmpty()) {
            mCallback.needShowRationale(needShowRationaleList);
        } else if (!deniedList.isEmpty()) {
            mCallback.onDenied(deniedList);
        } else {
            mCallback.onGrant();
        }
    }
}
