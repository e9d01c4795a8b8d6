/*
 * Starts activities for a result through helper objects that deliver the result to an
 * ActivityCallback. It drops a repeated start of the same target within 500 ms. The last target
 * and its time are static and shared by every call, with no synchronization.
 * startActivityForCallback takes a different route: it registers a listener in TkCallbackManager
 * under a generated id and passes that id in the "callbackId" extra. The listener runs when
 * something triggers the manager with that id.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;

import com.android.jalvirex.viewlibrary.imageselector.IRequestCallback;
import com.android.jalvirex.viewlibrary.imageselector.utils.TKNiceBlank;
import com.android.jalvirex.viewlibrary.imageselector.utils.TKNiceV4Blank;
import com.android.thinkive.framework.message.TkCallbackManager;
import com.android.thinkive.framework.util.FlowNoGenerater;
import com.android.thinkive.framework.util.Log;

import java.util.Map;

public class ActivityHelper {

    /**
     * Class name or action of the last target checked; with mClickTime (uptime in ms), this
     * decides whether a start is a duplicate.
     */
    private static String mActivityJumpTag;
    private static long mClickTime;

    public static void startActivityForResult(Context context, Intent intent, int requestCode, ActivityCallback resultCallback) {
        // The double-click check runs before the context is validated, so a rejected repeat never
        // throws, even for a null context.
        if (checkDoubleClick(intent)) {
            if (context == null) {
                throw new IllegalArgumentException("You cannot start activity on a null Context");
            } else {
                if (context instanceof Application) {
                    throw new IllegalArgumentException("You cannot start activity on a Application Context");
                } else if (context instanceof FragmentActivity) {
                    TKNiceV4Blank fragment = new TKNiceV4Blank((FragmentActivity) context);
                    fragment.startActivityForResult(intent, requestCode, resultCallback);
                } else if (context instanceof Activity) {
                    TKNiceBlank fragment = new TKNiceBlank((Activity) context);
                    fragment.startActivityForResult(intent, requestCode, resultCallback);
                } else {
                    // Reached for non-activity contexts such as a Service.
                    throw new IllegalArgumentException("You cannot start activity on a valid Context");
                }
            }
        } else {
            Log.e("ignore double Click");
        }
    }

    /**
     * 检查重复点击
     */
    private static boolean checkDoubleClick(Intent intent) {

        boolean check = true;

        String target;
        if (intent.getComponent() != null) {
            target = intent.getComponent().getClassName();
        } else if (intent.getAction() != null) {
            target = intent.getAction();
        } else {
            // An intent with neither a component nor an action is never treated as a duplicate and
            // leaves the stored state unchanged.
            return check;
        }

        // Example: the same target at t=1000 and then at t=1400 gives 1000 >= 900, so it is
        // rejected. At t=1600, 1000 >= 1100 is false, so it is allowed.
        if (target.equals(mActivityJumpTag) && mClickTime >= SystemClock.uptimeMillis() - 500) {
            check = false;
        }
        // The state is updated even for a rejected start, so rapid repeated taps keep pushing the
        // window forward.
        mActivityJumpTag = target;
        mClickTime = SystemClock.uptimeMillis();
        return check;
    }

    public static void startActivityForCallback(Context context, Intent intent, final TkCallbackManager.OnCallbackListener resultCallback) {
        final String callbackId = "" + FlowNoGenerater.getInstance().generaterFlowNo();

        TkCallbackManager.getInstance().register(callbackId, new TkCallbackManager.OnCallbackListener() {
            @Override
            public void onCallback(Object params, Map extras) {
                // The listener removes itself on first delivery, so the registry does not keep the
                // entry.
                TkCallbackManager.getInstance().unRegister(callbackId);
                Log.d("onCallback >> " + params);
                if (resultCallback != null) {
                    resultCallback.onCallback(params, extras);
                }

            }
        });

        intent.putExtra("callbackId", callbackId);

        // Unlike startActivityForResult, this path has no double-click check and no context-type
        // check.
        context.startActivity(intent);
    }

    /**
     * The body is empty, so calls such as the one from ActivityProxy have no effect.
     */
    @Deprecated
    public static void onActivityResult(int callbackCode, int requestCode, int resultCode, Intent data) {
    }

    public interface ActivityCallback extends IRequestCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
