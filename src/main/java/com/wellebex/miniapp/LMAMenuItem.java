/*
 * Builds one menu entry as a vertical stack: a 48dp square icon over a 12sp title, with 8dp
 * padding at both sides and 8dp between icon and title. setActive switches the enabled state and
 * the title colour together, and the constructor calls it with true, so every new item starts
 * enabled with black text.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of the mini-app menu: an icon above its title; an inactive item is greyed out.
 */
public class LMAMenuItem extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;

    public LMAMenuItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Both sizes are cast down to whole pixels; at density 2.0 the icon is 96px square and the
        // padding 16px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setTextSize(12);
        titleView.setPadding(0, pad, 0, 0);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setActive(true);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public View getItemView() {
        return this;
    }

    public void setActive(boolean active) {
        // Only the title colour marks the state; the icon's look is left unchanged.
        setEnabled(active);
        titleView.setTextColor(active ? Color.BLACK : Color.GRAY);
    }
}
