/*
 * Checks the gesture a user draws against the pattern stored for the account passed in the intent
 * extra "account". The "lock_pattern" preferences hold the encrypted pattern under "gesture_pwd_"
 * plus the account and the failure count under "gesture_fail_" plus the account. On a match the
 * count is removed and the static mCallBack is told of success; on a miss the count is raised,
 * saved and shown as remaining tries. At the limit both keys are removed, the callback is notified
 * and the screen closes. The static avatar fields and the callback must be set before launch
 * because onCreate reads them.
 */
package com.android.jalvirex.gesturelock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.android.jalvirex.viewlibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName VerifyLockPatternActivity
 * @Description 手势密码验证界面
 */
public class VerifyLockPatternActivity extends Activity implements LockPatternView.OnPatternListener {
    /**
     * Static, so it is shared by every instance; with 5, the fifth failure in a row ends
     * verification.
     */
    protected static int mMaxVerifyCount = 5;
    /**
     * 用户头像图片
     */
    protected static Bitmap mUserImageBitmap;
    /**
     * 用户头像图片的路径
     */
    protected static String mUserImagePath;

    /**
     * Each call is guarded against null, but without a callback the forget-password actions finish
     * without removing the stored keys.
     */
    protected static CallBack mCallBack;
    /**
     * 待解锁的账户
     */
    private String mAccount;
    private TextView mAccountInfoTv;
    private LockPatternView mLockPatternView;
    private TextView mUseOtherAccountTv;
    private TextView mForgetPasswordTv;
    private CircleThumbnail mHeaderPhoto;
    /**
     * 已经尝试输错的次数,默认为0；存在偏好 "gesture_fail_" + 账号 中，旋转或重新打开页面不清零
     */
    private int mVerifyFailedCount = 0;
    /**
     * 默认为false，判断是否可以物理返回按钮返回
     */
    private boolean showAccount = false;
    private SharedPreferences mPref;
    private TextView backTv;
    private String isCanBack;

    /**
     * 是否是登录状态
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so the window's contents are kept out of screenshots and
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tk_vlb_activity_verify_lock_pattern);
        mAccount = getIntent().getStringExtra("account");
        isCanBack = getIntent().getStringExtra("isCanBack");
        // Defaults to true and chooses between the account display with avatar and a plain
        // password prompt.
        isLogin=getIntent().getBooleanExtra("islogin",true);
        try {
            // When true, onBackPressed ignores the back key.
            showAccount = getIntent().getBooleanExtra("show_account",false);
        }catch (Exception e){
        }

        initView();
        setListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLockPatternView.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called in every onResume, so the saved failure count is reloaded each time the screen
        // returns. mPref is first assigned here, before the user can tap any button.
        initData();
        if(isLogin){
            if(isMobile(mAccount)){
                // Keeps the first three and last four digits of an 11-digit number, so 13800001111
                // is shown as 138****1111.
                mAccountInfoTv.setText(mAccount.substring(0,3)+"****"+mAccount.substring(7,mAccount.length()));
            }else{
                mAccountInfoTv.setText(mAccount);
            }
            mHeaderPhoto.setVisibility(View.VISIBLE);
        }else {
            mAccountInfoTv.setText("请输入密码");
            mHeaderPhoto.setVisibility(View.GONE);
        }
        mAccountInfoTv.setTextColor(Color.parseColor("#1199EE"));
    }

    private void initView() {
        backTv = (TextView) findViewById(R.id.back);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The back control is shown only when the extra "isCanBack" is exactly "1".
        if(isCanBack!=null&&isCanBack.equals("1")){
            backTv.setVisibility(View.VISIBLE);
        }else{
            backTv.setVisibility(View.GONE);
        }
        mAccountInfoTv = (TextView) findViewById(R.id.tv_account);
        mLockPatternView = (LockPatternView) findViewById(R.id.lock_pattern_view);
        mLockPatternView.setDefaultInnerCircleColor(Color.parseColor("#EEEEEE"));
        mLockPatternView.setDefaultOuterCircleColor(Color.parseColor("#EEEEEE"));
        mLockPatternView.setTouchedInnerCircleColor(Color.parseColor("#1199EE"));
        mLockPatternView.setTouchedOuterCircleColor(Color.parseColor("#1199EE"));
        mLockPatternView.setErrorInnerCircleColor(Color.RED);
        mLockPatternView.setErrorOuterCircleColor(Color.RED);
        String lineStyle= getIntent().getStringExtra("lineStyle");
        // A value of "0" hides the direction arrows by making them transparent; any other value,
        // or none, shows them in blue and red.
        if (lineStyle != null && lineStyle.equals("0")) {
            mLockPatternView.setMoveAspectArrowColor(Color.TRANSPARENT);
            mLockPatternView.setErrorAspectArrorColor(Color.TRANSPARENT);
        } else {
            mLockPatternView.setMoveAspectArrowColor(Color.parseColor("#1199EE"));
            mLockPatternView.setErrorAspectArrorColor(Color.RED);
        }
        mLockPatternView.setMovePathLineWidth(4);

        mUseOtherAccountTv = (TextView) findViewById(R.id.tv_use_other_account);
        mUseOtherAccountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In login mode this button switches account. Otherwise it acts as "forget gesture
                // password" and removes the stored keys before calling the callback.
                if(isLogin) {
                    if (mCallBack != null) {
                        mCallBack.onClickUseOtherAccount();
                    }
                }else{
                    if(mCallBack!=null){
                        mPref.edit().remove("gesture_pwd_"+mAccount).remove("gesture_fail_"+mAccount).apply();
                        mCallBack.onClickForgetPassword();
                    }
                }
                finish();
            }
        });

        mForgetPasswordTv = (TextView) findViewById(R.id.tv_forget_password);
        mForgetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mPref.edit().remove("gesture_pwd_"+mAccount).remove("gesture_fail_"+mAccount).apply();
                    mCallBack.onClickForgetPassword();
                }
                finish();
            }
        });
        if(isLogin){
            mUseOtherAccountTv.setText(R.string.use_other_account_login);
            mForgetPasswordTv.setVisibility(View.VISIBLE);
        }else{
            mUseOtherAccountTv.setText(R.string.forget_gesture_pwd);
            mForgetPasswordTv.setVisibility(View.GONE);
        }

        mHeaderPhoto = (CircleThumbnail) findViewById(R.id.account_large_photo);
        // The avatar comes from the static bitmap first, then from the path: an http or https path
        // is downloaded in the background and any other path is read as a file. With neither, the
        // avatar is hidden.
        if (mUserImageBitmap != null) {
            mHeaderPhoto.setImage(mUserImageBitmap);
        } else if (!TextUtils.isEmpty(mUserImagePath)) {
            //网络图片路径
            if (mUserImagePath.startsWith("http://") || mUserImagePath.startsWith("https://")) {
                new ImageDownloadTask().execute(mUserImagePath);
            } else {
                //本地图片路径
                Bitmap bitmap = BitmapFactory.decodeFile(mUserImagePath);
                mHeaderPhoto.setImage(bitmap);
            }

        }else {
            mHeaderPhoto.setVisibility(View.GONE);

        }
    }
    /**
     * 验证输入的手机号格式是否符合
     *
     * @param strMobile
     * @return 是否合法
     */
    public static boolean isMobile(String strMobile) {
        // The pattern must match the whole string, so 13800001111 matches but 12800001111 does
        // not, because 2 is not in the class.
        String strPattern = "^[1][3,4,5,6,7,8,9][0-9]{9}$";//验证手机号
        Pattern p = Pattern.compile(strPattern);//正则表达式
        Matcher m = p.matcher(strMobile);//操作字符串
        return m.matches();
    }

    /**
     * 重写Activity物理返回按钮逻辑事件
     */
    @Override
    public void onBackPressed() {
        // Back is passed to the system only while show_account is false.
        if (!showAccount) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private void initData() {
        mPref = getSharedPreferences("lock_pattern", MODE_PRIVATE);
        // Counted per account, starting at 0 when nothing is stored.
        mVerifyFailedCount = mPref.getInt("gesture_fail_" + mAccount, 0);
    }

    private void setListener() {
        mLockPatternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }


    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // Compares the drawn pattern, converted to a string, with the decrypted value stored for
        // this account.
        if (LockPatternView.patternToString(pattern, false).equals(LockPatternView.aesDecryptData(mPref.getString("gesture_pwd_"+mAccount, "")))) {
            // Removing the count lets the next verification start again from 0.
            mPref.edit().remove("gesture_fail_"+mAccount).apply();
            if (mCallBack != null) {
                mCallBack.onVerifySucceed();
            }
            LockPatternCorrect();
        } else {
            // The pre-increment saves the new total, so a count of 3 becomes 4 and one try is
            // left.
            mPref.edit().putInt("gesture_fail_"+mAccount, ++mVerifyFailedCount).apply();
            // finish() only schedules closing, so updateErrorNum below still runs and shows 0
            // tries left.
            if (isVerifyCountExceed(mVerifyFailedCount)) {
                showToast("你的手势密码已经失效，请重新登录！");
                //删除Sharedpreferences中的标记
                mPref.edit().remove("gesture_pwd_"+mAccount).remove("gesture_fail_"+mAccount).apply();
                if (mCallBack != null) {
                    mCallBack.onVerifyFailed();
                }
                finish();
            }
            updateErrorNum();
        }
    }

    /**
     * 判断输入次数是否达到最大次数
     *
     * @param count 输入次数
     * @return
     */
    private boolean isVerifyCountExceed(int count) {
        return count >= mMaxVerifyCount;
    }

    private void updateErrorNum() {
        // Remaining tries are the limit minus failures, so 2 failures give 5-2 = 3.
        String message = String.format(getResources().getString(R.string.unlock_pattern_fail), mMaxVerifyCount - mVerifyFailedCount);
        mAccountInfoTv.setText(message);
        mAccountInfoTv.setTextColor(Color.RED);
        Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake);
        mAccountInfoTv.startAnimation(shakeAnim);
        // Wrong mode draws the pattern with the red error colours set in initView.
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
    }

    private void LockPatternCorrect() {
        showToast(getString(R.string.unlock_pattern_suc));
        Log.i("lxp","----in LockPatternCorrect--this->"+this);
        finish();
    }

    private void showToast(String mWillShowText) {
        Toast.makeText(this, mWillShowText, Toast.LENGTH_SHORT).show();
    }

    interface CallBack {
        /**
         * 验证成功时用户的行为
         */
        void onVerifySucceed();

        /**
         * 验证失败次数达到上限
         */
        void onVerifyFailed();

        /**
         * 点击使用其他账户登录
         */
        void onClickUseOtherAccount();

        void onClickForgetPassword();
    }



    /**
     * Downloads the avatar off the main thread, and onPostExecute hands the result to the view on
     * the main thread. On an IO error the bitmap stays null and that null is passed to setImage.
     */
    class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            URL url = null;
            try {
                url = new URL(params[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            Bitmap bitmap = null;

            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                inputStream = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(inputStream);

            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // Closes the stream and disconnects in finally, so both are released whether
                // decoding worked or failed.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (mHeaderPhoto != null) {
                mHeaderPhoto.setImage(result);
            }
        }
    }

}
