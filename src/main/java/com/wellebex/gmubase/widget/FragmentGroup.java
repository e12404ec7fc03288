package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of tab buttons that switch the pages shown in a page's content; the callback decides and opens them.
 */
public class FragmentGroup extends LinearLayout {

    public interface ITabBarCallback {
        /** Called before the tab of button id {@code intoId} is checked; true stops the change. */
        default boolean beforeTabChange(int beforeId, int intoId) {
            return false;
        }

        default void afterTabChanged(FragmentGroup group) {
        }

        default void onTabBarItemSelected(int index) {
        }
    }

    protected ITabBarCallback mCallback;

    public FragmentGroup(Context context) {
        super(context);
    }

    public FragmentGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabBarCallback(ITabBarCallback callback) {
        mCallback = callback;
    }
}
