/*
 * Sends HTTP requests through the framework's NetWorkService. The caller's listener is wrapped in
 * MainThreadResponseListener, so success and error callbacks both run on the main thread,
 * whichever thread delivers them. The overload without a url reads the server address from the
 * config key FXC_SERVER_URL.
 */
package com.jalvirex.fxc.open.base.tools;

import android.os.Handler;
import android.os.Looper;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.network.NetWorkService;
import com.android.thinkive.framework.network.ResponseListener;
import com.android.thinkive.framework.network.http.HttpRequestBean;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 网络请求，结果回到主线程
 */
public class NetWorkRequestCompat {

    // item.properties 中的服务器地址
    private static final String SERVER_URL_KEY = "FXC_SERVER_URL";

    public static void request(String url, HashMap<String, String> params, ResponseListener<JSONObject> listener) {
        HttpRequestBean requestBean = new HttpRequestBean();
        requestBean.setUrlAddress(url);
        // The params map is handed to the request bean as given; it is not copied here.
        requestBean.setParam(params);
        NetWorkService.getInstance().request(requestBean, new MainThreadResponseListener<JSONObject>(listener));
    }

    /**
     * 发往配置的服务器地址
     */
    public static void request(HashMap<String, String> params, ResponseListener<JSONObject> listener) {
        // The address is looked up on every call, so a changed config value applies to the next
        // request.
        request(ConfigManager.getInstance().getItemConfigValue(SERVER_URL_KEY), params, listener);
    }

    /**
     * 把回调转到主线程
     */
    public static class MainThreadResponseListener<T> implements ResponseListener<T> {

        private Handler mHandler;
        private ResponseListener<T> mListener;

        public MainThreadResponseListener(ResponseListener<T> listener) {
            mListener = listener;
            // Bound to the main Looper when it is built, so the wrapper can be created on any
            // thread.
            mHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onResponse(final T response) {
            // The wrapped listener runs later, on the main thread, after this method has returned
            // to the network layer.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onResponse(response);
                }
            });
        }

        @Override
        public void onErrorResponse(final Exception error) {
            // Errors take the same route as responses, so callers can update views in either
            // callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onErrorResponse(error);
                }
            });
        }
    }
}
