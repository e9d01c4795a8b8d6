/*
 * Helpers for activities with translucent or floating themes. One reads two window attributes from
 * the current theme. The other rewrites the activity's requested orientation through reflection on
 * Activity's private mActivityInfo field.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import java.lang.reflect.Field;

public class SystemUtil {

    /**
     * 当前主题是否透明或浮动窗口
     */
    public static boolean isTranslucentOrFloating(Activity activity) {
        // obtainStyledAttributes 要求属性按 id 升序
        TypedArray ta = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
        // Index 0 is windowIsFloating and index 1 is windowIsTranslucent, matching the array;
        // either being true gives true.
        boolean isTranslucentOrFloating = ta.getBoolean(0, false) || ta.getBoolean(1, false);
        // The TypedArray is recycled only after both values have been read.
        ta.recycle();
        return isTranslucentOrFloating;
    }

    /**
     * api 26 透明页面固定方向会 crash：在 super.onCreate 之前把方向改为不指定
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            // mActivityInfo is private in Activity, so it is read reflectively; a missing field or
            // denied access ends in the catch.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(activity);
            // The ActivityInfo object is changed in place, so nothing has to be written back
            // through the field.
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            // True means the orientation was cleared; any exception, including a null info, logs
            // the error and gives false.
            return true;
        } catch (Exception e) {
            MyLogger.e("fixOrientation: " + e);
        }
        return false;
    }
}
