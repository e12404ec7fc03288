/*
 * Builds the whole page tree in the constructor: a full-size vertical column inside the
 * RelativeLayout holds the status-bar block first. That block is a filler view as tall as the
 * system status bar, hidden until made visible, above a header container holding a 48dp
 * NavBarLayout. Below it come the content frame and the wrap-content footer. Callers fill these
 * parts through the getters; setCustomHeader swaps the header container's child, and the status
 * bar colour lives on the filler view.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A page's layout: the status-bar filler, the header (a NavBarLayout or a custom view), the content
 * and the footer (the tab bar), stacked top to bottom.
 */
public class BaseLayout extends RelativeLayout {
    private final LinearLayout mStatusbarContent;
    private final View mFillEmptyPostionView;
    private final FrameLayout mHeaderContainer;
    private final NavBarLayout mHeader;
    private final FrameLayout mContent;
    private final LinearLayout mFooter;
    /**
     * Starts white; setStausBarColor keeps this field and the filler's background in step.
     */
    private int mStatusBarColor = Color.WHITE;

    public BaseLayout(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mStatusbarContent = new LinearLayout(context);
        mStatusbarContent.setOrientation(LinearLayout.VERTICAL);
        mFillEmptyPostionView = new View(context);
        mFillEmptyPostionView.setBackgroundColor(mStatusBarColor);
        // While hidden, the filler adds no height; PageBaseActivity.setImmersiveMode shows it so
        // that the header starts below a translucent status bar.
        mFillEmptyPostionView.setVisibility(GONE);
        // The height is read once, at construction, from the system "status_bar_height" dimension.
        mStatusbarContent.addView(mFillEmptyPostionView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getStatusBarHeight()));
        mHeaderContainer = new FrameLayout(context);
        mHeader = new NavBarLayout(context);
        mHeaderContainer.addView(mHeader, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density)));
        mStatusbarContent.addView(mHeaderContainer);
        column.addView(mStatusbarContent);
        mContent = new FrameLayout(context);
        // A generated id lets the content frame be found by id in the view tree.
        mContent.setId(generateViewId());
        // A height of 0 with weight 1 gives the content all the height left after the status-bar
        // block and the footer.
        column.addView(mContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mFooter = new LinearLayout(context);
        mFooter.setOrientation(LinearLayout.VERTICAL);
        column.addView(mFooter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public NavBarLayout getHeader() {
        return mHeader;
    }

    /** Puts a custom view in the header's place. */
    public void setCustomHeader(View header) {
        // removeAllViews takes the built-in NavBarLayout out of the tree, but getHeader still
        // returns it, so later changes to it no longer show.
        mHeaderContainer.removeAllViews();
        mHeaderContainer.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FrameLayout getContent() {
        return mContent;
    }

    public LinearLayout getFooter() {
        return mFooter;
    }

    public View getfillEmptyPostionView() {
        return mFillEmptyPostionView;
    }

    public View getStatusbarContent() {
        return mStatusbarContent;
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimension, and the height is then 0.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public int getStausBarColor() {
        return mStatusBarColor;
    }

    public void setStausBarColor(int color) {
        mStatusBarColor = color;
        mFillEmptyPostionView.setBackgroundColor(color);
    }
}
