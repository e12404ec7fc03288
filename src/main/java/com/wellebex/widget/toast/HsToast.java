/*
 * Passes straight through to Toast.makeText, returning the toast unshown.
 */
package com.wellebex.widget.toast;

import android.content.Context;
import android.widget.Toast;

public class HsToast {
    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
