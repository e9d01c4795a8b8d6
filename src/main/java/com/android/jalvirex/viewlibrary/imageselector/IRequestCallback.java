/*
 * Result callback that TKBlankFragment and TKBlankV4Fragment hold per request code.
 */
package com.android.jalvirex.viewlibrary.imageselector;

import android.content.Intent;

/**
 * 页面返回结果的回调
 */
public interface IRequestCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
