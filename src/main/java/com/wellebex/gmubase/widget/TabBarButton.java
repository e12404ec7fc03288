/*
 * Builds a centred tab label with 10dp vertical padding, whose text is blue while the tab is
 * selected and grey otherwise.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of a TabBarGroup.
 */
public class TabBarButton extends TextView {
    public TabBarButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(0, pad, 0, pad);
        // State lists match in order, so the selected entry must come first; the empty set matches
        // every other state.
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.parseColor("#3880ff"), Color.parseColor("#666666")}));
    }
}
