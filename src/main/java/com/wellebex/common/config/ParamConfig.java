package com.wellebex.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Text settings kept in the SharedPreferences file {@code name}; a key never set there falls back to the
 * JSON asset files given (later files win).
 */
public class ParamConfig {
    private final String name;
    private final String[] assetFiles;
    private JSONObject defaults;

    public ParamConfig(String name, String... assetFiles) {
        this.name = name;
        this.assetFiles = assetFiles;
    }

    private SharedPreferences prefs() {
        return HsConfiguration.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getConfig(String key) {
        String value = prefs().getString(key, null);
        return value != null ? value : defaults().optString(key, null);
    }

    /** True for "true" or "1". */
    public boolean isEnabled(String key) {
        String value = getConfig(key);
        return "true".equals(value) || "1".equals(value);
    }

    /** The value as a number, 0 when unset or not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getConfig(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private synchronized JSONObject defaults() {
        if (defaults == null) {
            defaults = new JSONObject();
            for (String file : assetFiles) {
                try {
                    JSONObject values = new JSONObject(GmuUtils.readFileFromAssets(HsConfiguration.getInstance().getContext(), file));
                    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                        String key = it.next();
                        defaults.put(key, values.get(key));
                    }
                } catch (Exception e) {
                    // a missing or unreadable file adds nothing
                }
            }
        }
        return defaults;
    }
}
