/*
 * Splash screen that shows a layout for one second, then opens the web plugin container at a page
 * address and finishes. The address defaults to the static url but can be replaced by an intent
 * "url" extra, checked once in onCreate. The pending delayed message is removed in onDestroy so a
 * destroyed screen does not launch the container.
 */
package com.jalvirex.fxc.qianhai.qme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.android.thinkive.framework.ThinkiveInitializer;
import com.jalvirex.fxc.open.base.common.TKOpenPluginManager;
import com.jalvirex.fxc.open.base.data.OpenPluginOption;
import com.jalvirex.fxc.open.base.tools.StatusBarUtil;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Message code for the delayed launch; the delay is in milliseconds.
     */
    private static final int LAUNCHER_FLAG = 4096;
    private static final int LAUNCHER_TIME = 1000;
    public static String url = "https://web.example/tk-stkkh-hvue/views/index.html";
    /**
     * Per-instance copy, so an accepted extra changes only this launch and leaves the static url
     * as is.
     */
    private String mUrl = url;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LAUNCHER_FLAG) {
                startMainActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String urlExtra = getIntent().getStringExtra("url");
            Uri home = Uri.parse(url);
            // 只接受与默认页同源的地址，且只用于本次启动：其他应用不能让网页容器打开它们的页面
            if (!TextUtils.isEmpty(urlExtra) && urlExtra.startsWith(home.getScheme() + "://" + home.getAuthority() + "/")) {
                mUrl = urlExtra;
            }
        }

        StatusBarUtil.setRootViewFitsSystemWindows(this, false);
        StatusBarUtil.setTranslucentStatus(this);

        setContentView(R.layout.activity_launcher);
        mHandler.sendEmptyMessageDelayed(LAUNCHER_FLAG, LAUNCHER_TIME);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the stored intent; mUrl is chosen in onCreate, so a later intent does not
        // change the page opened.
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, since super is not called.
        ThinkiveInitializer.getInstance().exit();
    }

    private void startMainActivity() {
        OpenPluginOption option = new OpenPluginOption();

        option.setStatusColor("#13426b");

        TKOpenPluginManager.start(this, mUrl, option, null);
        // Finishing removes the splash screen, so backing out of the container does not return
        // here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the delayed message could still call startMainActivity after the activity
        // is gone.
        if (mHandler.hasMessages(LAUNCHER_FLAG)) {
            mHandler.removeMessages(LAUNCHER_FLAG);
        }
    }
}
