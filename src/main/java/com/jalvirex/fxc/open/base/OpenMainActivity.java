/*
 * Hosts the account-opening H5 page in a WebView built in code. The page calls
 * tkMessage.callMessage(json), and MessageBridge moves that call to the main thread, runs
 * MessageManager.callMessage and returns the string to JavaScript. Native messages go the other
 * way, because onResume makes this WebView the MessageManager page.
 */
package com.jalvirex.fxc.open.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.thinkive.framework.message.MessageManager;
import com.jalvirex.fxc.open.base.tools.StatusBarUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 开户 H5 页面：页面通过 tkMessage.callMessage(json) 发消息给原生，原生消息经 MessageManager 回到页面
 */
public class OpenMainActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // The page can reach this object as tkMessage only because JavaScript was enabled above.
        mWebView.addJavascriptInterface(new MessageBridge(), "tkMessage");
        setContentView(mWebView);

        // Must be a string that Color.parseColor accepts, such as #RRGGBB. An empty or missing
        // value keeps the default status bar color.
        String statusColor = getIntent().getStringExtra("statusColor");
        if (!TextUtils.isEmpty(statusColor)) {
            StatusBarUtil.setStatusBarColor(this, Color.parseColor(statusColor));
        }
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, so this WebView becomes MessageManager's page once
        // more after another screen was on top.
        MessageManager.getInstance(this).setPage(mWebView);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the activity only when there is no earlier
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * 页面消息入口：WebView 在自己的线程上调用，消息在主线程处理，处理结果返回给页面
     */
    public class MessageBridge {
        @JavascriptInterface
        public String callMessage(final String message) {
            // call() runs on the main thread through runOnUiThread. task.get() blocks the
            // JavaScript bridge thread until it finishes, so script receives the result as a plain
            // return value.
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() {
                    return MessageManager.getInstance(OpenMainActivity.this).callMessage(OpenMainActivity.this, message);
                }
            });
            runOnUiThread(task);
            try {
                return task.get();
            } catch (Exception e) {
                // A failure in the handler or in the wait becomes a -1 reply built by
                // MessageManager, so script still gets a string.
                return MessageManager.getInstance(OpenMainActivity.this).buildMessageReturn(-1, e.toString(), null);
            }
        }
    }
}
