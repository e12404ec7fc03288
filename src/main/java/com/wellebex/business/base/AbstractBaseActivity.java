package com.wellebex.business.base;

import android.graphics.Color;
import android.view.ViewGroup;

import com.wellebex.business.utils.BaseModuleTools;
import com.wellebex.gmubase.widget.PageBaseActivity;

/** Base of the business screens: a page whose content goes into getMainLayout(), titled getCustomeTitle(). */
public abstract class AbstractBaseActivity extends PageBaseActivity {
    protected abstract void onWellebexInitPage();

    @Override
    protected void onInitPage() {
        CharSequence title = getCustomeTitle();
        if (title != null) getHeader().setTitle(title.toString());
        onWellebexInitPage();
    }

    public CharSequence getCustomeTitle() {
        return null;
    }

    public ViewGroup getMainLayout() {
        return mLayout.getContent();
    }

    /** A white status bar with dark icons. */
    protected void handStatusBar() {
        setStausBarColor(Color.WHITE);
        setStausBarTextColor(Color.BLACK);
    }

    /** Shows a trade's fill report over this screen. */
    public void showFutureTradeBackPopupWIndow(String text) {
        BaseModuleTools.showTradeBackPopupWindow(this, text);
    }
}
