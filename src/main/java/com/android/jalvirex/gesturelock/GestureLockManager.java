/*
 * Launches the pattern setup and verification activities for one account and reports whether that
 * account has a pattern stored. The single instance keeps the first Context it was given and the
 * "lock_pattern" preferences, and it builds every key as "gesture_pwd_" plus mAccount.
 * setAccountName therefore has to run before any launch or state check for a given account.
 * Results come back through static fields on EditLockPatternActivity and
 * VerifyLockPatternActivity, which the methods here fill with listeners before starting an
 * activity. The cancel and modify flows wrap the caller's GestureListener to chain verification
 * with removal or re-entry of the pattern.
 */
package com.android.jalvirex.gesturelock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.jalvirex.gesturelock.util.Utils;

public class GestureLockManager {
    /**
     * Key prefix shared with EditLockPatternActivity; the full key is this prefix plus mAccount,
     * so an empty account maps to the bare prefix.
     */
    public static final String GESTURE_PWD = "gesture_pwd_";
    private static GestureLockManager sInstance;
    private Context mContext;
    private GestureListener mCallBack;
    /**
     * 手势加密账号
     */
    public String mAccount = "";
    /**
     * 手势密码存储
     */
    private SharedPreferences mPref;

    private GestureLockManager(Context context) {
        mContext = context;
        mPref = context.getSharedPreferences("lock_pattern", Context.MODE_PRIVATE);
    }

    /**
     * 单例模式
     */
    public static synchronized GestureLockManager getInstance(Context context) {
        // Only the first call's Context is used; later calls return the same instance and ignore
        // their argument.
        if (sInstance == null) {
            sInstance = new GestureLockManager(context);
        }
        return sInstance;
    }

    /**
     * 注册监听
     *
     * @param callBack 监听器
     */
    @Deprecated
    public void setGestureListener(GestureListener callBack) {
        this.mCallBack = callBack;

        // Copies the one listener into both activities' static fields, which is possible because
        // GestureListener extends both of their CallBack interfaces.
        EditLockPatternActivity.mCallBack = mCallBack;
        VerifyLockPatternActivity.mCallBack = mCallBack;
    }

    /**
     * 启动进入设置页面
     */
    @Deprecated
    public void startEditPattenLock() {
        startEditPattenLock(null);
    }

    /**
     * 启动进入设置页面
     */
    public void startEditPattenLock(String lineStyle) {
        Intent intent = new Intent(mContext, EditLockPatternActivity.class);
        intent.putExtra("account", mAccount);
        // Without a lineStyle, the edit screen draws blue arrows; no position extra is sent, so
        // neither header control is shown.
        if (lineStyle != null) {
            intent.putExtra("lineStyle", lineStyle);
        }
        mContext.startActivity(intent);
    }

    /**
     * 启动验证页面
     */
    @Deprecated
    public void startVerifyPatternLock() {
        // Nothing is launched while VerifyLockPatternActivity is already on top, only a debug log
        // is written.
        boolean res = Utils.isTopActivity(mContext, VerifyLockPatternActivity.class.getName());
        if (res) {
            Log.d("jalvirex", "istop");
        } else {
            Intent intent = new Intent(mContext, VerifyLockPatternActivity.class);
            intent.putExtra("account", mAccount);
            mContext.startActivity(intent);
        }
    }

    /**
     * 包含账号图片信息，是否允许有返回键，线条模式（实线、虚线）
     *
     * @param islogin 是否显示账号图片信息
     */
    @Deprecated
    public void startVerifyPatternLock(boolean islogin) {
        // Defaults to hasback "0", no style and exit true; the two-argument form differs only in
        // taking exit from the caller.
        startVerifyPatternLock(islogin, "0", null, true);
    }

    /**
     * 包含账号图片信息，是否允许有返回键，线条模式（实线、虚线）
     *
     * @param islogin 是否显示账号图片信息
     */
    public void startVerifyPatternLock(boolean islogin, boolean exit) {
        startVerifyPatternLock(islogin, "0", null, exit);
    }

    /**
     * 包含账号图片信息，是否允许有返回键，线条模式（实线、虚线）
     *
     * @param islogin 是否显示账号图片信息
     * @param hasback 手势验证页面是否有返回键 0 有返回键，1为没有返回键
     * @param style   绘制线条样式 实线（默认）/虚线（0）
     * @param exit    是否能够退出进入密码输入
     */
    public void startVerifyPatternLock(boolean islogin, String hasback, String style, boolean exit) {
        // Skipping the launch when the verify screen is already on top keeps repeated calls from
        // stacking a second verification screen.
        boolean res = Utils.isTopActivity(mContext, VerifyLockPatternActivity.class.getName());
        if (res) {
            Log.d("jalvirex", "istop");
        } else {
            Intent intent = new Intent(mContext, VerifyLockPatternActivity.class);
            intent.putExtra("account", mAccount);
            if (hasback != null) {
                intent.putExtra("isCanBack", hasback);
            }
            if (style != null) {
                intent.putExtra("lineStyle", style);
            }
            // islogin is sent as "show_account" and exit as "islogin"; hasback and style are sent
            // only when non-null.
            intent.putExtra("show_account", islogin);
            intent.putExtra("islogin", exit);
            mContext.startActivity(intent);
        }
    }

    /**
     * 手势密码最大验证次数调整
     *
     * @param number 验证次数
     */
    public void setMaxVerifyCount(int number) {
        // Values below one are ignored, so setMaxVerifyCount(0) keeps the current limit.
        if (number >= 1) {
            VerifyLockPatternActivity.mMaxVerifyCount = number;
        }
    }

    /**
     * 设置手势密码加密账号
     *
     * @param accountName 账号
     */
    public void setAccountName(String accountName) {
        mAccount = accountName;
    }

    /**
     * 设置用户图片
     *
     * @param imagePath 用户图片路径
     */
    public void setUserImage(String imagePath) {
        VerifyLockPatternActivity.mUserImagePath = imagePath;
    }

    /**
     * 设置用户图片
     *
     * @param bitmap 用户图片
     */
    public void setUserImage(Bitmap bitmap) {
        VerifyLockPatternActivity.mUserImageBitmap = bitmap;
    }

    /**
     * 手势密码状态：0 未设置，1 已设置
     */
    public String getPatternLockState() {
        String state = "";
        // Only presence is checked: any non-empty stored value, whatever its form, reports "1".
        String pattern = mPref.getString(GESTURE_PWD + mAccount, "");
        if (TextUtils.isEmpty(pattern)) {
            state = "0";
        } else {
            state = "1";
        }
        return state;
    }

    /**
     * 取消手势密码
     *
     * @param callBack 监听器
     * @param hasback  验证以手势页面为准
     *                 是否有返回键，设置以手势为准，0 有返回键，1为没有返回键
     * @param style    线条
     */
    public void cancelGestureLock(final GestureListener callBack, String hasback, String show, String style) {
        String state = getPatternLockState();
        // 密码验证回调
        VerifyLockPatternActivity.CallBack verifyCallBack = new VerifyLockPatternActivity.CallBack() {
            @Override
            public void onVerifySucceed() {
                if (callBack != null) {
                    // On verification success the pattern is removed with commit, which writes
                    // synchronously before onCancelGestureLock(true) is reported. When callBack is
                    // null, nothing is removed.
                    mPref.edit().remove(GESTURE_PWD + mAccount).commit();
                    callBack.onCancelGestureLock(true);
                }
            }

            @Override
            public void onVerifyFailed() {
                if (callBack != null) {
                    callBack.onVerifyFailed();
                }
            }

            @Override
            public void onClickForgetPassword() {
                if (callBack != null) {
                    callBack.onClickForgetPassword();
                }
            }

            @Override
            public void onClickUseOtherAccount() {
                if (callBack != null) {
                    callBack.onClickUseOtherAccount();
                }
            }
        };
        // The verify callback is installed even when no pattern exists. Only state "1" launches
        // verification, so with no stored pattern nothing happens and no listener method is
        // called.
        VerifyLockPatternActivity.mCallBack = verifyCallBack;
        if ("1".equals(state)) {
            startVerifyPatternLock(false, hasback, style, false);
        }
    }

    /**
     * 启动进入设置页面
     */
    public void setGestureLock(GestureListener callBack) {
        // Uses the no-argument start, so the edit screen receives the account but no lineStyle or
        // position.
        EditLockPatternActivity.mCallBack = callBack;
        startEditPattenLock();
    }

    /**
     * 启动进入设置页面
     */
    public void setGestureLock(GestureListener callBack, String position, String hasback, String style) {
        EditLockPatternActivity.mCallBack = callBack; // 手势密码设置回调
        Intent intent = new Intent(mContext, EditLockPatternActivity.class);
        // hasback becomes the "position" extra only when position is "1". For example, position
        // "1" with hasback "0" makes the edit screen show its back text, while any other position
        // sends no position extra.
        if (position != null && position.equals("1")) {
            intent.putExtra("position", hasback);
        }
        if (style != null) {
            intent.putExtra("lineStyle", style);
        }
        intent.putExtra("account", mAccount);
        mContext.startActivity(intent);
    }

    /**
     * 修改手势密码
     *
     * @param callBack 监听器
     * @param hasback  是否有返回键，设置以手势为准，0 有返回键，1为没有返回键
     * @param style    线条
     */
    public void modifyGestureLock(final GestureListener callBack, String hasback, String show, String style) {
        String state = getPatternLockState();
        // 密码设置回调
        EditLockPatternActivity.CallBack editcallBack = new EditLockPatternActivity.CallBack() {
            @Override
            public void setPatternLockSucceed() {
                if (callBack != null) {
                    callBack.onModifyGestureLock(true);
                }
            }

            @Override
            public void setPatternLockFailed() {
                if (callBack != null) {
                    callBack.onModifyGestureLock(false);
                }
            }

        };

        // 密码验证回调
        VerifyLockPatternActivity.CallBack verifyCallBack = new VerifyLockPatternActivity.CallBack() {

            @Override
            public void onVerifySucceed() {
                // After a successful verification the edit screen is launched, and its result
                // reaches the caller through editcallBack as onModifyGestureLock.
                startEditPattenLock();
            }

            @Override
            public void onVerifyFailed() {
                if (callBack != null) {
                    callBack.onVerifyFailed();
                }
            }

            @Override
            public void onClickForgetPassword() {
                if (callBack != null) {
                    callBack.onClickForgetPassword();
                }
            }

            @Override
            public void onClickUseOtherAccount() {
                if (callBack != null) {
                    callBack.onClickUseOtherAccount();
                }
            }
        };

        // Both callbacks are installed before verification starts, because the edit screen is
        // launched later from inside the verify callback and relies on the edit field already
        // being set.
        EditLockPatternActivity.mCallBack = editcallBack;
        VerifyLockPatternActivity.mCallBack = verifyCallBack;
        if ("1".equals(state)) {
            startVerifyPatternLock(false, hasback, style, false);
        }
    }

    /**
     * 修改/取消手势密码的接口
     */
    public interface GestureListener extends VerifyLockPatternActivity.CallBack, EditLockPatternActivity.CallBack {

        /**
         * 取消手势密码结果
         *
         * @param isCancel 是否取消成功
         */
        void onCancelGestureLock(boolean isCancel);

        /**
         * 修改手势密码结果
         *
         * @param isModify 是否修改成功
         */
        void onModifyGestureLock(boolean isModify);
    }
}
