/*
 * Wraps the platform AlertDialog.Builder behind chained setters; show() builds and shows the
 * dialog in one step. The cancel button has no listener, so pressing it only closes the dialog.
 */
package com.wellebex.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The app's alert: a message with Cancel and Confirm buttons. */
public class HsAlertDialog {
    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setText(String text) {
            builder.setMessage(text);
            return this;
        }

        public Builder setCancelButton(String text) {
            builder.setNegativeButton(text, null);
            return this;
        }

        public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }
    }
}
