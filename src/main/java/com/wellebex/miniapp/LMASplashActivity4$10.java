/*
 * Runnable that turns the first tabCount children of the given TabBarGroup back on, enabled and
 * clickable, so taps on the tabs are accepted again.
 */
package com.wellebex.miniapp;

import android.view.View;

import com.wellebex.gmubase.widget.TabBarGroup;

class LMASplashActivity4$10 implements Runnable {
	final TabBarGroup group;
	final LMASplashActivity4 activity;

	LMASplashActivity4$10(LMASplashActivity4 activity, TabBarGroup group) {
		this.activity = activity;
		this.group = group;
	}

	@Override
	public void run() {
		// The loop is bounded by the activity's tabCount, not the group's child count, so the
		// group must hold at least that many children.
		for (int i = 0; i < this.activity.tabCount; i++) {
			View tabItem = this.group.getChildAt(i);
			tabItem.setEnabled(true);
			tabItem.setClickable(true);
		}
	}
}
