/*
 * A Builder collects a title, a message, the message gravity and up to two buttons, and create()
 * inflates the dialog layout and wires them onto a new NormalDialog. setNegativeButton and
 * setPositiveButton feed the same cancel and confirm fields as setCancelButton and
 * setConfirmButton. A button is shown only when its text was set. Clicking it calls the given
 * listener with the matching DialogInterface button constant, or just dismisses the dialog when no
 * listener was given.
 */
package com.wellebex.lightview.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.wellebex.light.lightIn.apppreview.R;

/** The platform's message dialog: a title, a message and a cancel and/or confirm button. */
public class NormalDialog extends Dialog {

    public NormalDialog(Context context) {
        super(context, R.style.normaldialog_style);
    }

    public static class Builder {
        private final Context context;
        private final boolean cancelOnTouchOutside;
        private String title, message, cancelText, confirmText;
        private DialogInterface.OnClickListener cancelListener, confirmListener;
        /**
         * Centred unless setGravity2 changes it; it is applied to the message view only, not to
         * the title.
         */
        private int gravity = Gravity.CENTER;

        public Builder(Context context, boolean cancelOnTouchOutside) {
            this.context = context;
            this.cancelOnTouchOutside = cancelOnTouchOutside;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** The gravity of the message text. */
        public Builder setGravity2(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelButton(String text, DialogInterface.OnClickListener listener) {
            cancelText = text;
            cancelListener = listener;
            return this;
        }

        /**
         * Alias of setCancelButton: whichever of the two is called last decides the cancel
         * button's text and listener.
         */
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            return setCancelButton(text, listener);
        }

        public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
            confirmText = text;
            confirmListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            return setConfirmButton(text, listener);
        }

        public NormalDialog create() {
            final NormalDialog dialog = new NormalDialog(context);
            View view = View.inflate(context, R.layout.dialog_normal1_layout, null);
            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(title);
            // A null or empty title hides the title view, so a message-only dialog has no blank
            // header.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setText(message);
            messageView.setGravity(gravity);
            // The two slots pass BUTTON_NEGATIVE and BUTTON_POSITIVE, so one listener given to
            // both buttons can tell them apart by its which argument.
            bind(dialog, (TextView) view.findViewById(R.id.cancel_btn), cancelText, cancelListener, DialogInterface.BUTTON_NEGATIVE);
            bind(dialog, (TextView) view.findViewById(R.id.confirm_btn), confirmText, confirmListener, DialogInterface.BUTTON_POSITIVE);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            return dialog;
        }

        private static void bind(final NormalDialog dialog, TextView button, String text, final DialogInterface.OnClickListener listener, final int which) {
            // Only a null text hides the button; an empty string still shows it, with no label.
            button.setVisibility(text == null ? View.GONE : View.VISIBLE);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When a listener is set, the dialog is not dismissed here; the listener has
                    // to call dismiss itself if the dialog should close.
                    if (listener != null) listener.onClick(dialog, which);
                    else dialog.dismiss();
                }
            });
        }
    }
}
