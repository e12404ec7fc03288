/*
 * Thin wrappers over android.util.Log, each passing the message through String.valueOf so that a
 * null message is logged as the text "null" instead of failing.
 */
package com.wellebex.gmubase.utils;

import android.util.Log;

/** The platform's log. */
public class LogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
