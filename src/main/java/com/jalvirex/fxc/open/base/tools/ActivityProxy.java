/*
 * A trampoline activity: start() packs the target intent, request code and callback code into
 * extras. onCreate launches the target for a result, and onActivityResult finishes and then
 * forwards everything to ActivityHelper.onActivityResult.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * 用于统一的跳转以及回调过程处理
 */
@Deprecated
public class ActivityProxy extends Activity {

    private static final String EXTRA_REQUEST_CALLBACKCODE = "callbackCode";

    public static final String EXTRA_REQUEST_CODE = "requestCode";
    public static final String EXTRA_REQUEST_INTENT = "requestIntent";

    private int thatRequestCode;
    private Intent thatIntent;
    private int callbackCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On API 26 and later, a translucent or floating activity gets its orientation fixed
        // before super.onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if (SystemUtil.isTranslucentOrFloating(this)) {

                SystemUtil.fixOrientation(this);

                MyLogger.d("api 26 全屏横竖屏切换 crash");
            }
        }

        super.onCreate(savedInstanceState);
        // Missing extras default to request code 1 and callback code -1.
        thatRequestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, 1);
        callbackCode = getIntent().getIntExtra(EXTRA_REQUEST_CALLBACKCODE, -1);
        thatIntent = getIntent().getParcelableExtra(EXTRA_REQUEST_INTENT);
        // 被系统重建时目标页仍在，不再启动第二次
        if (savedInstanceState == null) {
            startActivityForResult(thatIntent, thatRequestCode);
        }
    }

    public static void start(Context ctx, int callbackCode, Intent intent, int requestCode) {
        Intent startIntent = new Intent(ctx, ActivityProxy.class);
        startIntent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        startIntent.putExtra(EXTRA_REQUEST_INTENT, intent);
        startIntent.putExtra(EXTRA_REQUEST_CALLBACKCODE, callbackCode);
        ctx.startActivity(startIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The proxy finishes before forwarding the result, so it never stays on the back stack.
        finish();

        ActivityHelper.onActivityResult(callbackCode, requestCode, resultCode, data);
    }
}
