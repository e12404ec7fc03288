/*
 * Shows a trade's fill report as white text on a dark bar across the top of an activity's window,
 * which closes itself after 3000 ms.
 */
package com.wellebex.business.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BaseModuleTools {
    /** Shows a fill report as a bar at the top of the activity for 3 seconds. */
    public static void showTradeBackPopupWindow(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xE0333333);
        view.setPadding(32, 24, 32, 24);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        // Posted on the bar's own view, so the dismiss runs on the UI thread; popup is final so
        // the anonymous Runnable can use it.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        }, 3000);
    }
}
