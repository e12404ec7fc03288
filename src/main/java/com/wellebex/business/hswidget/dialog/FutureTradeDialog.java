/*
 * Gives the trade screens one shared dialog. create builds a fresh dialog and buttons, closing any
 * dialog still showing, and show displays it. To act on a tap, a caller replaces the buttons'
 * listeners through the getters after create and before show. Until the first create, the buttons
 * are null and show does nothing.
 */
package com.wellebex.business.hswidget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.common.manager.HsActivityManager;

/**
 * The trade screens' shared message dialog: the message, OK, and Cancel for type 1 (a question); both buttons close
 * it until given other listeners.
 */
public class FutureTradeDialog {
    private static final FutureTradeDialog sInstance = new FutureTradeDialog();
    private Dialog dialog;
    private Button okButton;
    private Button cancelButton;

    public static FutureTradeDialog getInstance() {
        return sInstance;
    }

    /** Builds the dialog over {@code context}, or over the current activity when that is not an activity. */
    public void create(Context context, int type, String message) {
        // A dialog needs an activity window to show in, so a non-activity context is swapped for
        // the current activity.
        if (!(context instanceof Activity)) context = HsActivityManager.getInstance().getCurrentActivity();
        // Closes the previous dialog first, because the fields are about to point at the new one
        // and the old one could no longer be dismissed here.
        dismiss();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 24);
        TextView text = new TextView(context);
        text.setText(message);
        root.addView(text);
        okButton = new Button(context);
        okButton.setText("确定");
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        // Only type 1 shows Cancel; any other type gives OK alone.
        cancelButton.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        // Default action of both buttons; a listener set in its place replaces it, so that caller
        // must dismiss the dialog itself.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        okButton.setOnClickListener(close);
        cancelButton.setOnClickListener(close);
        root.addView(okButton);
        root.addView(cancelButton);
        dialog = new Dialog(context);
        dialog.setContentView(root);
    }

    public void show() {
        if (dialog != null) dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Each create makes new buttons, so listeners set before it are lost.
     */
    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }
}
