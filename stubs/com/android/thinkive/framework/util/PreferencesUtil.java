package com.android.thinkive.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the outside framework's preferences: one SharedPreferences file of the app.
 */
public class PreferencesUtil {

    private static final String NAME = "tk_framework_preferences";

    private static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
