package com.wellebex.business.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogUtils {
    /** A waiting dialog with the message (not yet shown). */
    public static Dialog createWaitingDialog(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
