/*
 * One-shot receiver for the TABBAR_CLICK broadcast, bound to one tab's index and page id. It
 * forwards the click to the mini app's script as an onTabBarClick event, then unregisters itself
 * through the activity.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LMASplashActivity3$8 extends BroadcastReceiver {
	final String val$pageId;
	final int val$index;
	final LMASplashActivity3 activity;

	LMASplashActivity3$8(LMASplashActivity3 activity, int index, String pageId) {
		this.activity = activity;
		this.val$index = index;
		this.val$pageId = pageId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("TABBAR_CLICK".equals(intent.getAction())) {
			// A "firsttime" extra of "true" marks the initial selection: no event is sent, and
			// only the receiver for tab 0 unregisters.
			if (intent.getStringExtra("firsttime") != null && intent.getStringExtra("firsttime").equals("true")) {
				if (this.val$index == 0) {
					this.activity.unregisterTabBarClickReceiver();
				}
			} else if (this.activity.jsBridge != null && this.activity.jsBridge.findPageHolder(this.val$pageId) != null) {
				// For index 2 the script gets index:'2', the held page's own id and the "page"
				// path from tabConfigs[2].
				this.activity.jsBridge.evaluateScript("__thread__.triggerEvent('onTabBarClick',{index:'" + this.val$index + "',pageId:'"
						+ this.activity.jsBridge.findPageHolder(this.val$pageId).getPage().getPageId() + "',path:'"
						+ this.activity.tabConfigs[this.val$index].optString("page") + "'})");
				this.activity.unregisterTabBarClickReceiver();
			}
		}

	}
}
