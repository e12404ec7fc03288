/*
 * show dismisses a still-visible previous toast, builds a new dialog around one white, centred,
 * padded text view on a rounded translucent black background, and stores it in sCurrent.
 * setAutoDismiss schedules closing whatever sCurrent holds at the moment it is called, so it
 * belongs right after show.
 */
package com.wellebex.gmubase.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A toast drawn as a dialog, for devices whose system toasts do not show; one at a time. */
public class ToastDialog extends Dialog {
    /**
     * Static, so it keeps the last shown dialog, and the context it was built with, until the next
     * show replaces it.
     */
    private static ToastDialog sCurrent;

    private ToastDialog(Context context, String message) {
        super(context);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        int pad = GmuUtils.dip2px(context, 12);
        text.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        // The corner radius is half the padding; for example, 12dp of padding gives 6dp corners.
        bg.setCornerRadius(pad / 2f);
        text.setBackground(bg);
        setContentView(text);
        // A transparent window background leaves only the rounded text background visible.
        if (getWindow() != null) getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public static ToastDialog show(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (sCurrent != null && sCurrent.isShowing()) sCurrent.dismiss();
        sCurrent = new ToastDialog(context, message);
        sCurrent.setCancelable(cancelable);
        sCurrent.setOnCancelListener(listener);
        sCurrent.show();
        return sCurrent;
    }

    /** Closes the shown toast after {@code delayMillis} when {@code autoDismiss} is set. */
    public static void setAutoDismiss(boolean autoDismiss, long delayMillis) {
        // Captured now, so the delayed runnable closes this dialog and not one shown by a later
        // show call.
        final ToastDialog dialog = sCurrent;
        if (!autoDismiss || dialog == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Skips a dialog already closed by the user or by a newer show.
                if (dialog.isShowing()) dialog.dismiss();
            }
        }, delayMillis);
    }
}
