package com.wellebex.gmubase.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's local settings (kept in SharedPreferences) and its local folders.
 */
public class AppConfig {
    private static final String PREFS = "app_config";
    /** The app's own files folder, ending in "/". */
    public static final String QII_LOCAL_PATH = context().getFilesDir().getAbsolutePath() + "/";
    /** Files handed between pages and downloads, ending in "/". */
    public static final String QII__LOCAL_FILEPATH_TRANSFER = QII_LOCAL_PATH + "transfer/";
    /** Stream (data) files, ending in "/". */
    public static final String QII_LOCAL_STREAM_PATH = QII_LOCAL_PATH + "data/";

    private static Context context() {
        return HybridCore.getInstance().getContext();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getConfig(String key) {
        return prefs().getString(key, null);
    }

    public static void setConfig(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void deleteConfig(String key) {
        prefs().edit().remove(key).apply();
    }

    /** A device id made once and kept. */
    public static String getDeviceUUID() {
        String uuid = getConfig("device_uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            setConfig("device_uuid", uuid);
        }
        return uuid;
    }

    public static String getAppId() {
        return context().getPackageName();
    }

    public static String getAppVersionNumber() {
        try {
            return context().getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
