/*
 * Reads and writes strings in one private preferences file shared by every caller, such as the
 * saved login Token.
 */
package com.fentetro.xlsmall.untils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储（SharedPreferences）
 */
public class PrefsUtils {
    private static final String PREFS_NAME = "xlsmall";

    public static String readPrefs(Context context, String key) {
        // A missing key reads as an empty string, never null, so callers test with isEmpty.
        return prefs(context).getString(key, "");
    }

    public static void writePrefs(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
