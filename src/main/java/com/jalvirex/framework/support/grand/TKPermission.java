/*
 * Runs a runtime permission request in stages. A Builder collects permissions, tip texts, a
 * callback, an event tag and params. Its request() first offers the request to
 * TkPermissionsIntercepter and goes on only if no interceptor claims it. On the main thread it
 * finds the permissions not yet granted and picks those that should get an explanation. It joins
 * their tips and passes them through optional custom dialogs and a built-in dialog, then hands the
 * denied list to a headless PermissionFragment. Static fields hold the global tips, a tag prefix
 * and a global dialog, and every Builder shares them.
 */
package com.jalvirex.framework.support.grand;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.View;

import com.android.thinkive.framework.util.PreferencesUtil;
import com.jalvirex.framework.support.dialog.TkNormalDialog;
import com.jalvirex.framework.support.dialog.TkScrollDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TKPermission {


    private static final String TAG = "TKSupportPermission";
    /**
     * Global map from permission name to tip text. getDeniedPermissions uses it only when the
     * request gives no non-empty tip at that permission's index. It stays null until
     * setGlobalPermissonTips is called.
     */
    private static HashMap<String, String> mPermissonTips;
    /**
     * Global tip dialog. The first non-null value passed to setUserDefineTipDialog sticks, and
     * later calls are ignored.
     */
    private static IUserDefineDialog mUserDefineDialog;
    /**
     * Prefix added in front of the joined tip text, only in the built-in dialog; custom dialogs
     * get the text without it.
     */
    private static String mTagName = "";

    public TKPermission(){

    }


    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Below API 23 this always returns true, because permissions are granted at install time. Apps
     * targeting 23 or higher use ContextCompat. Older targets go through PermissionChecker, which
     * also takes app-op state into account.
     */
    public static boolean isGranted(String permission, Context context) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return granted;
        }
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            granted = ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = PermissionChecker.checkSelfPermission(context, permission)
                == PermissionChecker.PERMISSION_GRANTED;
        }
        return granted;
    }


    /**
     * If this is called with null while nothing is set, the field stays null, so a later call can
     * still set it.
     */
    public static void setUserDefineTipDialog(IUserDefineDialog userDialog){
        if(mUserDefineDialog==null){
            mUserDefineDialog = userDialog;
        }

    }

    /**
     * @param permissonTips  申请授权的权限，如：Manifest.permission.WRITE_EXTERNAL_STORAGE 对应的友好提示文案
     */

    public static void setGlobalPermissonTips(HashMap<String, String> permissonTips){
        // Resets the prefix so a tag set by the two-argument overload does not carry into later
        // dialogs.
        mTagName = "";
        mPermissonTips = permissonTips;
    }

    /**
     * @param permissonTips  申请授权的权限，如：Manifest.permission.WRITE_EXTERNAL_STORAGE 对应的友好提示文案
     */

    public static void setGlobalPermissonTips(String tagName,HashMap<String, String> permissonTips){
        mTagName = tagName;
        mPermissonTips = permissonTips;
    }

    /**
     * Holds one request's state across steps. requestPermissionsOnMainThread stores the fragment
     * and the denied list, which startRequest reuses. Interceptors and custom dialogs receive this
     * object and may resume the request later.
     */
    public static class Builder implements IBuilder,Requester {

        private final Activity mActivity;
        /**
         * The empty default makes getDeniedPermissions loop zero times when permissions() is never
         * called.
         */
        private String[] permissions = new String[]{};
        private PermissionFragment mPermissionFragment;
        private List<String> mDeniedPermissions;
        private IPermissionCallback callback = null;
        private String[] dialogTips;
        /**
         * getDeniedPermissions fills this map and never clears it. On a reused Builder, entries
         * from earlier calls stay, and new tips overwrite old ones per permission.
         */
        private final HashMap<String, String> dialogTipMaps = new HashMap<>();
        private IUserDefineDialog userDefineDialog;
        private ConcurrentHashMap<String, Object> params;
        private String eventTag;

        public Builder(Activity activity) {
            this.mActivity = activity;
        }

        /**
         * 权限
         *
         * @param permissions 增加 权限
         */
        public Builder permissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * 可传递自定义数据
         *
         * @param params 增加 可传递自定义数据
         */
        public Builder addParams(ConcurrentHashMap<String, Object> params) {
            this.params = params;
            return this;
        }

        /**
         * add intercept listener
         *
         * @param eventKey this is used together with TkPermissionsIntercepter to determine which permission
         *                 request triggered the callback
         */
        @Deprecated
        public Builder addInterceptEventKey(String eventKey) {
            return addEventTag(eventKey);
        }

        /**
         * add intercept listener
         *
         * @param eventTag this is used together with TkPermissionsIntercepter to determine which permission
         *                 request triggered the callback
         */
        public Builder addEventTag(String eventTag) {
            this.eventTag = eventTag;
            return this;
        }


        /**
         * 权限
         *
         * @param permissions , e.g.: Manifest.permission.WRITE_EXTERNAL_STORAGE;
         * @param dialogTips  同一size and order relationship with permissions
         */

        public Builder permissions(String[] permissions, String[] dialogTips) {
            // dialogTips[i] belongs to permissions[i]. If the tips array is shorter, or an entry
            // is empty, that permission falls back to the global tip map.
            this.dialogTips = dialogTips;
            return permissions(permissions);
        }

        /**
         * 自定义权限申请时的dialog
         *
         * @param userDefineDialog permission request dialog 由使用场景确定 不需要全局
         */
        public Builder setUserDefineTipDialog(IUserDefineDialog userDefineDialog) {
            this.userDefineDialog = userDefineDialog;
            return this;
        }

        /**
         * @param callback 设置权限申请的回调函数
         */
        public Builder callback(IPermissionCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * start request permission
         */
        public void request() {
            // The V2 interceptor is asked first, and the legacy one only if V2 returns false. If
            // either returns true, nothing more happens here; the interceptor holds this Builder
            // and may call requestPermissions later. Both lookups need a non-empty eventTag, so
            // without addEventTag the request always proceeds.
            if (!TkPermissionsIntercepter.getInstance().onNotifyInterceptV2(mActivity, eventTag, permissions, this, params)
                    && !TkPermissionsIntercepter.getInstance().onNotifyIntercept(eventTag, permissions, this)) {
                requestPermissions();
            }
        }

        public void request(IPermissionCallback callback) {
            callback(callback);
            request();
        }

        @Override
        public void requestPermissions() {
            // Fragment transactions and dialogs need the UI thread. A call from another thread is
            // posted with runOnUiThread, so the request then starts asynchronously.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissionsOnMainThread();
                    }
                });
            } else {
                requestPermissionsOnMainThread();
            }
        }


        @TargetApi(23)
        private PermissionFragment getPermissionFragment(Activity activity) {
            PermissionFragment fragment;
            FragmentManager fragmentManager = activity.getFragmentManager();
            fragment = (PermissionFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionFragment();
                fragmentManager
                    .beginTransaction()
                    .add(fragment, TAG)
                    .commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
            return fragment;
        }


        @TargetApi(23)
        private List<String> getDeniedPermissions(String[] permissions, String[] tipsMultiple) {
            List<String> deniedPermissions = new ArrayList<String>();
            for (int i= 0;i<permissions.length;i++) {
                String permission = permissions[i];
                if (!isGranted(permission, mActivity)) {
                    deniedPermissions.add(permission);
                    if(tipsMultiple!=null && tipsMultiple.length>i && !TextUtils.isEmpty(tipsMultiple[i])){
                        dialogTipMaps.put(permission,tipsMultiple[i]);
                    }else if(mPermissonTips!=null && !TextUtils.isEmpty(mPermissonTips.get(permission))){
                        dialogTipMaps.put(permission,mPermissonTips.get(permission));
                    }
                }
            }
            return deniedPermissions;
        }


        /**
         * 部分android设备不支持权限中文提示 内置使用同意/拒绝时的中文对话框
         */
        @TargetApi(23)
        private void requestPermissionsOnMainThread() {
            mPermissionFragment = getPermissionFragment(mActivity);
            mDeniedPermissions = getDeniedPermissions(permissions, dialogTips);
            List<String> needShowRationaleList = new ArrayList<>();
            // Below M, or with nothing denied, the rationale list stays empty. No dialog appears,
            // and startRequest runs with the denied list as it is.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mDeniedPermissions ==null||mDeniedPermissions.isEmpty()){
                //当前没有未授权的权限什么都不处理
            }else{

                for(String deniedPermission:mDeniedPermissions){
                    // When the stored flag is false (the default), the permission always gets a
                    // tip. When it is true, the permission gets a tip only if the system still
                    // asks for a rationale. That check returns false once the user has chosen not
                    // to be asked again.
                    boolean hasAlreadyShow = PreferencesUtil.getBoolean(mActivity,"needShowRationale_" + deniedPermission,false);
                    if (hasAlreadyShow) {
                        // 再判断是不是被拒绝了 过滤被拒绝的权限
                        boolean isShow = mPermissionFragment.shouldShowRequestPermissionRationale(deniedPermission);
                        if(isShow){
                            needShowRationaleList.add(deniedPermission);
                        }
                    } else {
                        needShowRationaleList.add(deniedPermission);
                    }
                }
            }

            // Tips are joined with no separator, in denied-list order, and permissions without a
            // tip add nothing. Example: tips "A" and "B" with prefix "T:" give builderStr "AB" and
            // tipContent "T:AB".
            StringBuilder builder = new StringBuilder();
            if(!needShowRationaleList.isEmpty()){
                for(String permmision:needShowRationaleList){
                    String permisionDes = dialogTipMaps.get(permmision);
                    if(!TextUtils.isEmpty(permisionDes)){
                        builder.append(permisionDes);
                    }
                }
            }

            String builderStr = builder.toString();
            String tipContent = "";
            if(!TextUtils.isEmpty(builderStr)){
                tipContent = mTagName+builderStr;
            }

            // Dialogs need non-empty text and a FragmentActivity, whose support fragment manager
            // shows TkScrollDialog. Otherwise control falls through to startRequest.
            if (!TextUtils.isEmpty(tipContent) && mActivity instanceof FragmentActivity) {
                // The per-request dialog gets the whole denied list, not just the rationale
                // subset, plus the text without the prefix. Returning false ends the flow here, so
                // the dialog must call startRequest on the Builder itself. Returning true
                // continues to the global dialog.
                if(userDefineDialog!=null){
                    boolean result = userDefineDialog.showMyTipDialog(mDeniedPermissions,builderStr,this);
                    if(!result){
                        return;
                    }
                }

                // The global dialog follows the same contract and is asked even when the
                // per-request dialog returned true.
                if(mUserDefineDialog!=null && !TextUtils.isEmpty(builderStr)){
                    boolean result = mUserDefineDialog.showMyTipDialog(mDeniedPermissions,builderStr,this);
                    if(!result){
                        return;
                    }
                }

                // "允许" goes on to startRequest.
                if(!TextUtils.isEmpty(builderStr)){
                    TkScrollDialog.with()
                        .setTitleText("温馨提示")
                        .setContentText(tipContent)
                        .setLeftBtnTextOrColor("不允许",Color.parseColor("#FF000000"))
                        .setRightBtnTextOrColor("允许",Color.parseColor("#FFE14F3C"))
                        .setButtonMode(TkNormalDialog.ButtonMode.DOUBLE)
                        .setOnLeftBtnClickListener(new TkNormalDialog.OnLeftBtnClickListener() {
                            // Declining makes no system request; the denied permissions are
                            // reported through onDenied.
                            @Override
                            public void onClick(View v) {
                                if (callback != null) {
                                    callback.onDenied(mDeniedPermissions);
                                }
                            }
                        })
                        .setOnRightBtnClickListener(new TkNormalDialog.OnRightBtnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startRequest();
                            }
                        })
                        .show(((FragmentActivity)mActivity).getSupportFragmentManager());
                    // Returning here keeps the system request from starting before the user
                    // presses a button.
                    return;
                }
            }
            startRequest();
        }

        @TargetApi(23)
        @Override
        public void startRequest() {
            // mPermissionFragment is set only by requestPermissionsOnMainThread, so calling
            // startRequest before that does nothing.
            if(mPermissionFragment!=null){
                mPermissionFragment.requestPermissions(mDeniedPermissions, callback);
            }
        }
    }


    /**
     * requestPermissions reruns the full flow of tips, dialogs and request without asking the
     * interceptors again. Interceptors use it to resume a request they held back.
     */
    public interface Requester{
        void requestPermissions();
    }

    /**
     * startRequest skips every dialog and sends the denied list from the last pass straight to the
     * fragment.
     */
    public interface IBuilder {

        /**
         * 开始申请权限
         */
        void startRequest();
    }

}
