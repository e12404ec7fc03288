package com.wellebex.plugin;

import android.content.Context;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * Finds the JS API plug-in of an action "module.method": the string resource "jsapi_<module>" holds
 * the plug-in's class name.
 */
public class ClassUtil {
    /** The plug-in class name for the action's module, or null when none is registered. */
    public static String getClassFromName(String action) {
        Context context = HybridCore.getInstance().getContext();
        if (action == null || context == null) return null;
        int dot = action.indexOf('.');
        String module = dot >= 0 ? action.substring(0, dot) : action;
        int id = context.getResources().getIdentifier("jsapi_" + module, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
