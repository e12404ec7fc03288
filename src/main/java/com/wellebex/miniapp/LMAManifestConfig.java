package com.wellebex.miniapp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The "config" part of each mini app's manifest.json, kept by mini-app key while the app is open.
 */
public class LMAManifestConfig {
    private static final Map<String, JSONObject> configs = new HashMap<>();

    public static JSONObject getConfig(String key) {
        return configs.get(key);
    }

    public static void setConfig(String key, JSONObject config) {
        configs.put(key, config);
    }
}
