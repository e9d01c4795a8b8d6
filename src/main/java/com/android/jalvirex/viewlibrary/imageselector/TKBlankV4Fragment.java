/*
 * A support library Fragment with no view starts an activity for a result and sends the result to
 * the IRequestCallback stored under that request code. The stored callback is removed before it is
 * called.
 */
package com.android.jalvirex.viewlibrary.imageselector;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * 无界面的 support Fragment，代宿主 Activity 启动页面并把结果交给对应的回调
 */
public class TKBlankV4Fragment extends Fragment {

    /**
     * One callback per request code; a second request with the same code replaces the first
     * callback.
     */
    private SparseArray<IRequestCallback> mCallbacks = new SparseArray<>();

    public TKBlankV4Fragment() {
    }

    public void startForResult(Intent intent, int requestCode, IRequestCallback callback) {
        mCallbacks.put(requestCode, callback);
        // The callback is stored before the start, so it is already there when the result arrives.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 回调只用一次
        IRequestCallback callback = mCallbacks.get(requestCode);
        mCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }
}
