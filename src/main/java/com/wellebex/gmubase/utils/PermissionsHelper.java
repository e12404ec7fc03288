/*
 * Sorts each requested permission into granted or refused by checking it against the activity. It
 * then reports through the callback in a single call: onSucessed when nothing is refused,
 * otherwise onFailed.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/** Checks runtime permissions; the callback hears which are granted or which are missing. */
public class PermissionsHelper {
    public static void checkPermission(Activity activity, String[] permissions, PermissionCallBack callBack) {
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> refused = new ArrayList<>();
        for (String permission : permissions) {
            // A null activity counts every permission as refused.
            boolean ok = activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : refused).add(permission);
        }
        Bundle bundle = new Bundle();
        // The "permissions" key holds only the refused ones when any exist, else all granted ones;
        // an empty array leads to onSucessed with an empty list.
        bundle.putStringArrayList("permissions", refused.isEmpty() ? granted : refused);
        if (callBack == null) return;
        if (refused.isEmpty()) callBack.onSucessed(bundle);
        else callBack.onFailed(bundle);
    }
}
