/*
 * Builds a horizontal capsule on a drawable background with two 43x32dp buttons, menu first and
 * then close, each a RelativeLayout with a 20dp icon centred in it. addIcon both fills a button
 * and appends it to the capsule, so the order of its calls fixes the left-to-right order.
 * setTextStyle tints both icons with one colour filter, and the constructor starts them black.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The capsule at the top right of a mini-app page: the menu button and the close button.
 */
public class LMANavBarContorlView extends LinearLayout {
    private final RelativeLayout menuButton;
    private final RelativeLayout closeButton;
    private final ImageView menuIcon;
    private final ImageView closeIcon;

    public LMANavBarContorlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.hlma_capsule_bg);
        menuButton = new RelativeLayout(context);
        menuIcon = addIcon(menuButton, R.drawable.abc_ic_menu_overflow_material);
        closeButton = new RelativeLayout(context);
        closeIcon = addIcon(closeButton, R.drawable.abc_ic_clear_material);
        setTextStyle("black");
    }

    private ImageView addIcon(RelativeLayout button, int drawable) {
        float density = getResources().getDisplayMetrics().density;
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawable);
        // At density 3.0 the icon is 60px square inside a 129x96px button.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (20 * density), (int) (20 * density));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        button.addView(icon, lp);
        addView(button, new LayoutParams((int) (43 * density), (int) (32 * density)));
        return icon;
    }

    public RelativeLayout getMenuButton() {
        return menuButton;
    }

    public RelativeLayout getCloseButton() {
        return closeButton;
    }

    public void setTextStyle(String style) {
        // Only the exact, case-sensitive "white" gives white; any other value, "White" and null
        // included, gives black.
        int color = "white".equals(style) ? Color.WHITE : Color.BLACK;
        menuIcon.setColorFilter(color);
        closeIcon.setColorFilter(color);
    }
}
