/*
 * Lets the user draw a new gesture pattern twice. When both drawings match, it stores the pattern
 * in the "lock_pattern" preferences under "gesture_pwd_" plus the account passed in the intent.
 * LockPatternView reports each finished drawing to onPatternDetected, which classifies it as a
 * first drawing, a confirmed match or a mismatch. notifyShedule then updates the tip text, the
 * indicator and the drawing view for that outcome. The first accepted drawing is held in
 * mChoosePattern until it is confirmed or the reset text clears it. Callers learn the result
 * through the static mCallBack, which GestureLockManager assigns before launching this screen.
 */
package com.android.jalvirex.gesturelock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.jalvirex.viewlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class EditLockPatternActivity extends Activity implements LockPatternView.OnPatternListener, View.OnClickListener {
    private LockPatternView mLockPatternView;
    private LockPatternIndicator mLockPatternIndicator;
    private TextView mTipTv, mResetPwdTv;
    /**
     * Outcome codes that onPatternDetected passes to notifyShedule.
     */
    private static final int SET_LOCK_PATTERN_FIRST = 1;// 首次绘制手势密码
    private static final int SET_LOCK_PATTERN_SUC = 2;// 成功设置手势密码
    private static final int SET_LOCK_PATTERN_FAIL = 3;// 手势密码首次与再次不一致 ,设置手势密图失败

    private SharedPreferences mPref;
    private String mAccount = "";
    /**
     * Holds a copy of the first accepted drawing; while it is null, the next valid drawing is
     * treated as a first drawing.
     */
    private List<LockPatternView.Cell> mChoosePattern = null;
    /**
     * Static so that GestureLockManager can install it before the activity exists; every instance
     * shares it, and it stays set after this one finishes.
     */
    protected static CallBack mCallBack;

    /**
     * 用于判断是第一次登录的时候设置密码还是通过获取其他位置设置密码，判断返回键是否显示和是否能返回 position = 0 :第一次登录 需要返回键 position = 1
     * ：通过其他按钮进入的不需要返回键 不需要进行返回 如果用户选择前/后 则进行相应的跳转刷新
     */
    private String position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is set before the content view is created, so this screen is kept out of
        // screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tk_vlb_activity_edit_lock_pattern);
        mAccount = getIntent().getStringExtra("account");
        position = getIntent().getStringExtra("position");
        initView();
        setListener();
        mPref = getSharedPreferences("lock_pattern", Context.MODE_PRIVATE);

        // Uses the same key format that notifyShedule writes and GestureLockManager reads; an
        // empty account gives the bare "gesture_pwd_" prefix.
        String key = "gesture_pwd_" + mAccount;
        String savedPattern = mPref.getString(key, "");
        if (!TextUtils.isEmpty(savedPattern)) {
            // This runs only when a stored value exists and decrypting it gives non-empty text
            // without the "encrypt_aes:" prefix. In that case the stored string is passed to
            // aesEncrypt, and the result is written back only if it carries that prefix.
            String pattern = LockPatternView.aesDecryptData(savedPattern);

            // 解密结果不带加密前缀时，重新加密后保存
            if (!TextUtils.isEmpty(pattern) && !pattern.startsWith("encrypt_aes:")) {
                String encryptedPattern = LockPatternView.aesEncrypt(savedPattern);
                if (encryptedPattern.startsWith("encrypt_aes:")) {
                    SharedPreferences.Editor editor = mPref.edit();
                    editor.putString(key, encryptedPattern);
                    editor.apply();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both the drawing view and the indicator when the activity is torn down.
        mLockPatternView.clear();
        mLockPatternIndicator.clear();
    }

    private void initView() {
        TextView backTv = (TextView) findViewById(R.id.back), nextTv = (TextView) findViewById(R.id.next);

        // The "position" extra picks which header control appears: "0" shows and wires the back
        // text, and "1" shows and wires the next text. Null or any other value leaves both as the
        // layout defines them, with no click listener.
        if (position != null && position.equals("0")) {
            backTv.setVisibility(View.VISIBLE);
            backTv.setOnClickListener(this);
        } else if (position != null && position.equals("1")) {
            nextTv.setVisibility(View.VISIBLE);
            nextTv.setOnClickListener(this);
        }

        mLockPatternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        mLockPatternIndicator = (LockPatternIndicator) findViewById(R.id.lock_pattern_indicator);

        mTipTv = (TextView) findViewById(R.id.tv_tip);
        mResetPwdTv = (TextView) findViewById(R.id.tv_reset);

        // 2.设置绘制手势图中的内圆颜色
        mLockPatternView.setDefaultInnerCircleColor(Color.parseColor("#EEEEEE"));
        mLockPatternView.setTouchedInnerCircleColor(Color.parseColor("#1199EE"));

        // 3.设置绘制手势图中的外圆颜色
        mLockPatternView.setDefaultOuterCircleColor(Color.parseColor("#EEEEEE"));
        mLockPatternView.setTouchedOuterCircleColor(Color.parseColor("#1199EE"));

        mLockPatternView.setErrorInnerCircleColor(Color.RED);
        mLockPatternView.setErrorOuterCircleColor(Color.RED);

        // 4.设置绘制手势密图时 圆圈之间连线 和 拐点颜色
        String line = getIntent().getStringExtra("lineStyle");
        // A "lineStyle" of "0" makes the arrows along the path and at its turns transparent. Any
        // other value, including a missing extra, draws them blue, or red while the pattern is
        // marked wrong.
        if (line != null && line.equals("0")) {
            mLockPatternView.setMoveAspectArrowColor(Color.TRANSPARENT);
            mLockPatternView.setErrorAspectArrorColor(Color.TRANSPARENT);
        } else {
            mLockPatternView.setMoveAspectArrowColor(Color.parseColor("#1199EE"));
            mLockPatternView.setErrorAspectArrorColor(Color.RED);
        }

        // 5.设置手势密图 绘制时 路线宽度
        mLockPatternView.setMovePathLineWidth(4);

        // 6.设置手势密图下方的指示图 中 九个点选中时的颜色
        mLockPatternIndicator.setIndicatorHighLightColor(Color.parseColor("#1199EE"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            // Back goes through the normal back handling and next simply finishes, so neither path
            // calls mCallBack.
            onBackPressed();
        } else if (view.getId() == R.id.next) {
            finish();
        }
    }

    private void setListener() {
        if (mLockPatternView != null) {
            mLockPatternView.setOnPatternListener(this);
        }

        // Resetting drops the first drawing and empties the indicator, so the next drawing starts
        // the two-step entry over; postInvalidate makes the indicator redraw.
        mResetPwdTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 重置手势密码
                mTipTv.setText(R.string.set_lock_pattern);
                mTipTv.setTextColor(Color.parseColor("#F98F12"));
                mResetPwdTv.setText(R.string.set_gesture_pwd_reason);
                mLockPatternIndicator.clearLockPatternIndicator();
                mLockPatternIndicator.postInvalidate();// 刷新视图
                mChoosePattern = null;
            }
        });
    }

    @Override
    public void onPatternStart() {
        // 手指压下重绘
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        // 手指连接到的每个点
    }

    /**
     * Only patterns of at least four cells count. A three-cell drawing shows the too-short tip in
     * red and marks the view wrong without touching mChoosePattern, so an earlier first drawing
     * survives.
     */
    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // 手指离开
        if (pattern.size() < 4) {// 长度不足
            mTipTv.setText(R.string.set_lock_pattern_too_short);
            mTipTv.setTextColor(Color.RED);
            mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else {
            if (mChoosePattern == null) {// 首次绘制
                // A copy is kept so that later changes to the list handed in by the view cannot
                // alter the saved first drawing.
                mChoosePattern = new ArrayList<LockPatternView.Cell>(pattern);// 复制一份，保存首次绘制的手势
                notifyShedule(SET_LOCK_PATTERN_FIRST);
            } else {
                // The comparison uses List.equals, so both drawings must contain the same cells in
                // the same order.
                if (mChoosePattern.equals(pattern)) {// 再次绘制
                    notifyShedule(SET_LOCK_PATTERN_SUC);
                } else {// 再次绘制手势失败
                    notifyShedule(SET_LOCK_PATTERN_FAIL);
                }
            }
        }
    }

    private void notifyShedule(int which) {
        switch (which) {
            case SET_LOCK_PATTERN_FIRST:
                // First drawing: the board is cleared for the confirming draw, the reset text
                // becomes clickable, and the indicator shows the saved drawing in the form that
                // patternToString gives with false.
                mLockPatternView.clearPattern();
                mTipTv.setText(R.string.set_lock_pattern_again);
                mResetPwdTv.setText(R.string.reset_gesture_pwd);
                mResetPwdTv.setClickable(true);
                mLockPatternIndicator.setPatternPwd(LockPatternView.patternToString(mChoosePattern, false));// 设置宫格指示图
                break;

            case SET_LOCK_PATTERN_SUC:
                mLockPatternView.disableInput();
                showToast(getString(R.string.set_gesture_pwd_suc));
                // The stored form comes from patternToString with true, unlike the indicator's
                // form with false. Any existing entry is removed before the new value is written
                // under the same key.
                String gesturePwd = LockPatternView.patternToString(mChoosePattern, true);
                // 删除已存在的手势密码
                if (!TextUtils.isEmpty(mPref.getString("gesture_pwd_" + mAccount, ""))) {
                    mPref.edit().remove("gesture_pwd_" + mAccount).apply();
                }
                SharedPreferences.Editor editor = mPref.edit();
                editor.putString("gesture_pwd_" + mAccount, gesturePwd);
                editor.apply();

                // The callback runs before finish, and input stays disabled, so no further drawing
                // is reported in between.
                if (mCallBack != null) {
                    mCallBack.setPatternLockSucceed();
                }

                EditLockPatternActivity.this.finish();
                break;

            // A mismatch keeps mChoosePattern, so the user must use the reset text to start over;
            // the failure callback fires on each mismatch.
            case SET_LOCK_PATTERN_FAIL:
                // 两次手势输入不一致 提示错误
                mTipTv.setText(R.string.set_lock_pattern_inconsistent);
                mTipTv.setTextColor(Color.RED);
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                mTipTv.startAnimation(shake);
                mLockPatternView.disableInput();// 禁止重绘
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                if (mCallBack != null) {
                    mCallBack.setPatternLockFailed();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onPatternCleared() {
        // 手指离开做了重绘
    }

    private void showToast(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    interface CallBack {
        void setPatternLockSucceed();

        void setPatternLockFailed();
    }
}
