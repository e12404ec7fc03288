/*
 * Resolves resource ids by name and type inside the context's own package through
 * Resources.getIdentifier, which gives 0 when nothing matches; generateId hands out a fresh view
 * id.
 */
package com.wellebex.gmubase.utils;

import android.content.Context;
import android.view.View;

/** Looks resources up by name, and makes view ids. */
public class ResUtil {
    public static int getID(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    public static int generateId() {
        return View.generateViewId();
    }
}
