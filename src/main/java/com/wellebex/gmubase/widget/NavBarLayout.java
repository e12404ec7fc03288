/*
 * Lays out a horizontal bar in the order back, left 1, left 2, title, right 2, right 1, with the
 * title taking whatever width the buttons leave. Each button is a text view that is visible only
 * if it got text at creation. Only back starts with text ("<"), so the other four stay hidden
 * until a caller shows them through the getters. The title setters write into the nested
 * TitleView, and the colour setters recolour either both title lines or all five buttons.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A page's title bar: back, two left and two right buttons, and the title with its second line.
 */
public class NavBarLayout extends LinearLayout {

    /** The title with a container for its second line. */
    public static class TitleView extends LinearLayout {
        /**
         * These fields are package-private so that the enclosing NavBarLayout can set their text
         * and colour directly.
         */
        final TextView mTitle;
        final LinearLayout mSecondTitleContainer;
        final TextView mSecondTitle;

        public TitleView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            mTitle = new TextView(context);
            mTitle.setTextSize(17);
            mTitle.setSingleLine(true);
            mTitle.setGravity(Gravity.CENTER);
            addView(mTitle);
            mSecondTitleContainer = new LinearLayout(context);
            mSecondTitleContainer.setGravity(Gravity.CENTER);
            mSecondTitle = new TextView(context);
            mSecondTitle.setTextSize(11);
            mSecondTitleContainer.addView(mSecondTitle);
            // The second line starts hidden; setSecondTitle shows it only for non-empty text.
            mSecondTitleContainer.setVisibility(GONE);
            addView(mSecondTitleContainer);
        }

        public LinearLayout getSecondTitleViewContainer() {
            return mSecondTitleContainer;
        }
    }

    private final TextView mBackBtn, mLeftBtn1, mLeftBtn2, mRightBtn1, mRightBtn2;
    private final TitleView mTitleView;

    public NavBarLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        mBackBtn = button(context, "<");
        mLeftBtn1 = button(context, null);
        mLeftBtn2 = button(context, null);
        mTitleView = new TitleView(context);
        // A width of 0 with weight 1 lets the title fill the space between the buttons.
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Right 2 is added before right 1, so right 1 ends up at the far right edge.
        mRightBtn2 = button(context, null);
        mRightBtn1 = button(context, null);
        setTitleColor(Color.BLACK);
    }

    private TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // The minimum width is 44dp in pixels; for example, 132px at a density of 3.
        view.setMinWidth((int) (44 * context.getResources().getDisplayMetrics().density));
        view.setTextSize(15);
        view.setText(text);
        // Only a null text hides the button; an empty string would leave it visible and blank.
        view.setVisibility(text == null ? GONE : VISIBLE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public View getBackBtn() {
        return mBackBtn;
    }

    public TextView getLeftBtn1() {
        return mLeftBtn1;
    }

    public TextView getLeftBtn2() {
        return mLeftBtn2;
    }

    public TextView getRightBtn1() {
        return mRightBtn1;
    }

    public TextView getRightBtn2() {
        return mRightBtn2;
    }

    public TitleView getTitleView() {
        return mTitleView;
    }

    public void setTitle(String title) {
        mTitleView.mTitle.setText(title);
    }

    public void setSecondTitle(String title) {
        mTitleView.mSecondTitle.setText(title);
        // Null or "" hides the whole second-line container, so the title view shrinks to one line.
        mTitleView.mSecondTitleContainer.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
    }

    public void setTitleColor(int color) {
        mTitleView.mTitle.setTextColor(color);
        mTitleView.mSecondTitle.setTextColor(color);
    }

    public void setButtonColor(int color, PorterDuff.Mode mode) {
        for (TextView button : new TextView[]{mBackBtn, mLeftBtn1, mLeftBtn2, mRightBtn1, mRightBtn2}) {
            button.setTextColor(color);
            // Only buttons that already have a background drawable get it tinted with the given
            // mode; the text colour changes on all five.
            if (button.getBackground() != null) button.getBackground().setColorFilter(color, mode);
        }
    }
}
