/*
 * Writes to the Android log; String.valueOf makes a null message or exception print as "null".
 */
package com.wellebex.common.utils;

import android.util.Log;

public class HsLog {
    public static void logException(Exception e) {
        Log.e("HsLog", String.valueOf(e), e);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
