package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title bar of a mini-app page: back button and centred title; its text style is "black" or
 * "white".
 */
public class LMANavBarLayout extends LinearLayout {
    private final ImageView backButton;
    private final TextView titleView;

    public LMANavBarLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (47 * density);
        int side = (int) (44 * density);
        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setImageResource(R.drawable.abc_ic_ab_back_material);
        addView(backButton, new LayoutParams(side, height));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setTextSize(17);
        // Width 0 with weight 1 gives the title whatever the two 44dp side views leave; on a
        // 360dp-wide bar that is 272dp.
        addView(titleView, new LayoutParams(0, height, 1));
        // This empty view matches the back button's width, so centred title text sits at the
        // centre of the whole bar, not just of the space to the right of the button.
        addView(new View(context), new LayoutParams(side, height));
        setTextStyle("black");
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public View getBackgroundView() {
        return this;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTextStyle(String style) {
        // Only the exact string "white" gives white; any other value, null included, falls back to
        // black.
        int color = "white".equals(style) ? Color.WHITE : Color.BLACK;
        titleView.setTextColor(color);
        backButton.setColorFilter(color);
    }
}
