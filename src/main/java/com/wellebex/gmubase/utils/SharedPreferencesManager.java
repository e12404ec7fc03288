/*
 * Reads a string from the private "light_preference" file through HybridCore's context, giving ""
 * for an absent key; HybridCore must already hold a context.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.HybridCore;

/** The platform's own saved values (prefs file "light_preference"). */
public class SharedPreferencesManager {
    private static final String PREFS = "light_preference";

    public static String getStringPreferenceSaveValue(String key) {
        return HybridCore.getInstance().getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
