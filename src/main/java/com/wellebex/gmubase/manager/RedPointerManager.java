/*
 * Attaches four badge views beside a navigation bar's buttons and keeps params for each index, so
 * a badge set while the page is hidden can appear later. Callers register first. They then flip
 * setViewAppear and call showRedPointer() to replay stored badges when the page returns, or
 * hideRedPointer() when it leaves. setViewAppear alone changes nothing on screen.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.NavBarLayout;

import org.json.JSONObject;

/**
 * The badges of a page's header buttons: index 0 and 1 sit by right buttons 1 and 2, 2 and 3 by left
 * buttons 1 and 2. A badge's params {value} give its text (none: a dot); badges show only while the
 * page is in view.
 */
public class RedPointerManager {
    private BadgeRedView[] badges;
    /**
     * Params for each index: null means no badge to show. An empty object yields "" from
     * optString, so the badge shows without text.
     */
    private final JSONObject[] params = new JSONObject[4];
    private boolean viewAppear;

    /**
     * The caller's array must have at least four slots. It is filled in place and kept. With a
     * null header the array is kept but left empty, so every later show returns early.
     */
    public void register(Activity activity, NavBarLayout header, BadgeRedView[] badges) {
        this.badges = badges;
        if (header == null) return;
        TextView[] buttons = {header.getRightBtn1(), header.getRightBtn2(), header.getLeftBtn1(), header.getLeftBtn2()};
        for (int i = 0; i < 4; i++) {
            badges[i] = new BadgeRedView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.TOP;
            // Inserting at the button's index plus one places each badge right after its button in
            // the header.
            header.addView(badges[i], header.indexOfChild(buttons[i]) + 1, lp);
        }
    }

    public void setViewAppear(boolean appear) {
        viewAppear = appear;
    }

    /** Shows again every badge that has params. */
    public void showRedPointer() {
        for (int i = 0; i < 4; i++) show(i);
    }

    /**
     * The index must be 0 to 3, or the params array access throws. A null badgeParams still stores
     * an empty object, so a textless badge shows.
     */
    public void showRedPointer(JSONObject badgeParams, int index) {
        params[index] = badgeParams != null ? badgeParams : new JSONObject();
        show(index);
    }

    public void hideRedPointer() {
        if (badges == null) return;
        for (BadgeRedView badge : badges) if (badge != null) badge.setVisibility(View.GONE);
    }

    public void setRedPointTag(int keyId, int index, String tag) {
        if (badges != null && badges[index] != null) badges[index].setTag(keyId, tag);
    }

    public void deleteRedPointer(int index) {
        params[index] = null;
        if (badges == null || badges[index] == null) return;
        badges[index].setVisibility(View.GONE);
        badges[index].setText(null);
    }

    private void show(int index) {
        if (badges == null || badges[index] == null || params[index] == null || !viewAppear) return;
        badges[index].setText(params[index].optString("value"));
        badges[index].setVisibility(View.VISIBLE);
    }
}
