/*
 * Turns each added child into a tab that calls setChecked with its index when clicked. setChecked
 * lets the inherited mCallback veto the change, then marks only the new tab selected, plays its
 * animation if one is set, and reports the new index to the callback.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;

/**
 * The tab bar: its buttons are children; a tap or setChecked asks the callback, then marks the tab selected.
 */
public class TabBarGroup extends FragmentGroup {
    /**
     * -1 means no tab is checked yet; getChildAt(-1) then returns null, so the first change
     * reports NO_ID as the previous id.
     */
    private int mCheckedIndex = -1;
    private final SparseArray<Animation> mAnimations = new SparseArray<>();

    public TabBarGroup(Context context) {
        super(context);
    }

    public TabBarGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(ITabBarCallback callback) {
        setTabBarCallback(callback);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The index is looked up at click time, so it stays correct after tabs are added or
        // removed.
        child.setOnClickListener(v -> setChecked(indexOfChild(v)));
    }

    public int getCheckedIndex() {
        return mCheckedIndex;
    }

    /** The animation a tab button plays when it gets checked; null for none. */
    public void setButtonAnimation(int index, Animation animation) {
        mAnimations.put(index, animation);
    }

    public void setChecked(int index) {
        View into = getChildAt(index);
        if (into == null) return;
        View before = getChildAt(mCheckedIndex);
        int beforeId = before == null ? View.NO_ID : before.getId();
        // A true answer from beforeTabChange cancels the change: selection, index and animation
        // all stay as they were.
        if (mCallback != null && mCallback.beforeTabChange(beforeId, into.getId())) return;
        // Checking the tab that is already checked is not skipped, so the callbacks run again.
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == index);
        mCheckedIndex = index;
        if (mAnimations.get(index) != null) into.startAnimation(mAnimations.get(index));
        if (mCallback != null) {
            mCallback.onTabBarItemSelected(index);
            mCallback.afterTabChanged(this);
        }
    }
}
