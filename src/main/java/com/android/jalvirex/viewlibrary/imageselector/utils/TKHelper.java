/*
 * Routes start-for-result requests to a helper that matches the Context's type, and offers small
 * helpers for checking for the main thread and posting to it.
 */
package com.android.jalvirex.viewlibrary.imageselector.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.android.jalvirex.viewlibrary.imageselector.IRequestCallback;

public class TKHelper {
    public static void startActivityForResult(Context context, Intent intent, int requestCode,
                                              IRequestCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("You cannot start activity on a null Context");
        } else if (context instanceof Application) {
            throw new IllegalArgumentException("You cannot start activity on a Application Context");
        } else if (context instanceof FragmentActivity) {
            new TKNiceV4Blank((FragmentActivity) context).startActivityForResult(intent, requestCode, callback);
        } else if (context instanceof Activity) {
            new TKNiceBlank((Activity) context).startActivityForResult(intent, requestCode, callback);
        } else {
            // Any other Context, such as a Service, is rejected here.
            throw new IllegalArgumentException("You cannot start activity on a valid Context");
        }
    }

    /**
     * True only when called on the main thread's looper.
     */
    public static boolean isMainlooper() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Each call returns a new Handler bound to the main looper.
     */
    public static Handler getManilooper() {
        return new Handler(Looper.getMainLooper());
    }
}
