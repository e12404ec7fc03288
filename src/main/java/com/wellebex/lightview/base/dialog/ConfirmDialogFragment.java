/*
 * Builds a one-button warning dialog from the fragment's arguments. DESC_KEY gives the message,
 * BUTTON_TEXT_KEY the button label, and SHOW_BUTTON_KEY whether the close mark is shown. The
 * button and the close mark both only dismiss the fragment, and no result goes back to the caller.
 */
package com.wellebex.lightview.base.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellebex.light.lightIn.apppreview.R;

/** A warning with one button; its arguments give the text, the button text and whether the close mark shows. */
public class ConfirmDialogFragment extends DialogFragment {
    public static final String DESC_KEY = "desc";
    public static final String BUTTON_TEXT_KEY = "button_text";
    public static final String SHOW_BUTTON_KEY = "show_button";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty bundle is used, so both texts are null and the close mark
        // stays hidden, because getBoolean defaults to false.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Dialog dialog = new Dialog(getActivity(), R.style.normaldialog_style);
        View view = View.inflate(getActivity(), R.layout.dialog_confirm_layout, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv)).setText(args.getString(DESC_KEY));
        TextView button = (TextView) view.findViewById(R.id.dialog_confirm_btn);
        button.setText(args.getString(BUTTON_TEXT_KEY));
        View close = view.findViewById(R.id.dialog_close_iv);
        close.setVisibility(args.getBoolean(SHOW_BUTTON_KEY) ? View.VISIBLE : View.GONE);
        // One listener serves both views; it dismisses through the DialogFragment, which also
        // removes the fragment, not just the Dialog.
        View.OnClickListener dismiss = new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        };
        button.setOnClickListener(dismiss);
        close.setOnClickListener(dismiss);
        dialog.setContentView(view);
        return dialog;
    }
}
