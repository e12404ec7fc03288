package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/** A red badge for a header button: a dot, or a bubble with a short text. */
public class BadgeRedView extends TextView {
    public BadgeRedView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(8 * density);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (8 * density));
        setMinHeight((int) (8 * density));
        setVisibility(GONE);
    }
}
