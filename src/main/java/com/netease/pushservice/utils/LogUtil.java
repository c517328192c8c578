/*
 * Logging for the push service through android.util.Log. Messages below the level set with
 * setLevel (an android.util.Log priority, DEBUG at first) are dropped.
 */
package com.netease.pushservice.utils;

import android.util.Log;

public class LogUtil {
    private static int level = Log.DEBUG;

    public static String makeLogTag(Class<?> cls) {
        String tag = "Push_" + cls.getSimpleName();
        // Android before 8.0 refuses tags longer than 23 characters
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void setLevel(int logLevel) {
        level = logLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG)
            Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (level <= Log.DEBUG)
            Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO)
            Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level <= Log.ERROR)
            Log.e(tag, msg, tr);
    }
}
