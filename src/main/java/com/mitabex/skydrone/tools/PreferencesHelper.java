/*
 * Wraps one private SharedPreferences file under a fixed name. The put helpers write with apply,
 * so the value is visible in memory at once while the disk write happens later.
 */
package com.mitabex.skydrone.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file.
 */
public class PreferencesHelper {

    private static final String PREFS_NAME = "skydrone_prefs";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putIntValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
