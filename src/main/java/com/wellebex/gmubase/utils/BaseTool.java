/*
 * Static helpers that read device state from the platform and convert loosely typed values, such
 * as those parsed from JSON, into Java types. The converters return null rather than throw when a
 * value does not fit, so callers must check for null. compareVersion instead treats an unreadable
 * part as 0.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.wellebex.gmubase.manager.HybridCore;

/** Device facts and loose value conversions (null when a value does not convert). */
public class BaseTool {
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /** The status bar height in px. */
    public static int getStatusBarHeight() {
        Resources res = HybridCore.getInstance().getContext().getResources();
        // Looks up the system dimension by name and returns 0 when the platform has no such
        // resource.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The whole screen's {width, height} in dp. */
    public static int[] getValidSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // With an activity, getRealMetrics gives the full display. Without one, the application
        // resources' metrics are used instead.
        if (activity != null) activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        else dm = HybridCore.getInstance().getContext().getResources().getDisplayMetrics();
        // Pixels divided by density, rounded: 1080 px at density 3.0 gives 360 dp.
        return new int[]{Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density)};
    }

    /** 1 when dotted version a is newer than b, -1 when older, 0 when equal. */
    public static long compareVersion(String a, String b) {
        // A null version counts as having no parts. For example, "1.10" against "1.9" compares 10
        // with 9 and returns 1, and "1.0" against "1" pads the missing part with 0 and returns 0.
        String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A non-numeric part such as "2b" counts as 0, so "1.2b" equals "1.0".
            long p = i < x.length ? toLong(x[i]) : 0, q = i < y.length ? toLong(y[i]) : 0;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toString(Object value) {
        // Only strings, numbers and booleans convert. Any other object, or null, gives null.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : null;
    }

    public static Integer toInteger(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // Only whole numbers convert: 3.0 gives 3, but 3.5 gives null. The int cast clamps
            // values outside int range.
            return d == Math.rint(d) ? (int) d : null;
        }
        try {
            return value instanceof String ? Integer.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        // Only the exact lowercase strings convert, so "True" or "1" give null.
        if ("true".equals(value) || "false".equals(value)) return Boolean.valueOf((String) value);
        return null;
    }

    public static boolean getBlueToothStatus() {
        try {
            // A SecurityException, thrown when Bluetooth permission is missing, is reported as
            // off.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean getLocationStatus(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
