/*
 * Thin wrappers over android.util.Log at five levels. Each passes the tag and message through only
 * while the shared static switch isPrintLog is true, so one assignment silences every call site at
 * once.
 */
package com.pelraren.cameralibrary.util;

import android.util.Log;

public class LogUtil {
    /**
     * Master switch; when false nothing is logged.
     */
    public static boolean isPrintLog = true;

    public static void v(String tag, String msg) {
        if (isPrintLog) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isPrintLog) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isPrintLog) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isPrintLog) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isPrintLog) {
            Log.e(tag, msg);
        }
    }
}
