/*
 * Checks whether the top activity of the most recent running task has a given full class name.
 */
package com.android.jalvirex.gesturelock.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Utils {

    /**
     * 判断指定的Activity是否处于栈顶
     *
     * @param className Activity的完整类名
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is requested, and its top activity is compared by full
        // class name.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // 没有任务时列表为空
        return tasks != null && !tasks.isEmpty() && className.equals(tasks.get(0).topActivity.getClassName());
    }
}
