package com.wellebex.stream;

import android.os.Build;

public class HttpUtil {
    /** The user agent a fetch sends unless the page gives its own. */
    public static String getDefaultUserAgent() {
        return "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }
}
