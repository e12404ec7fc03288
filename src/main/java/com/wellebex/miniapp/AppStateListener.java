/*
 * Forwards app background and foreground changes to a mini-app fragment's JavaScript bridge, but
 * only when that fragment is the current page of the page manager registered under its key. Going
 * to the background sends onMiniAppHide with the page id. Coming back sends onMiniAppShow with the
 * start page path, the key as appId, and the page id.
 */
package com.wellebex.miniapp;

import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;

class AppStateListener implements IAPPStateListener {
	private final LMAFragment fragment;

	AppStateListener(LMAFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAPPEnterBackground() {
		// Non-mini-app fragments and pages not on top get no event, and nothing is sent while the
		// bridge is null.
		if (fragment.isMiniApp) {
			if (((XUIPageManager) HybridCore
					.getInstance().getMiniAppPageManagers().get(fragment.lmaKey))
					.getCurrentPage() == fragment) {
				if (fragment.jsBridge != null)
					fragment.jsBridge
							.loadUrl((new StringBuilder())
									.append("__thread__.triggerEvent('onMiniAppHide',{pageid:'")
									.append(fragment.getPageId()).append("'})").toString());
			}
		}
	}

	@Override
	public void onEnterForeground() {
		if (fragment.isMiniApp) {
			if (((XUIPageManager) HybridCore
					.getInstance().getMiniAppPageManagers().get(fragment.lmaKey))
					.getCurrentPage() == fragment) {
				String pagePath = fragment.getPagePath(fragment.getGMUInputParam()
						.optString("startPage"));
				if (fragment.jsBridge != null)
					fragment.jsBridge
							.loadUrl((new StringBuilder())
									.append("__thread__.triggerEvent('onMiniAppShow',{path:'")
									.append(pagePath)
									.append("',scene:'1000',query:{},shareTicket:'',referrerInfo:{appId:'")
									.append(fragment.lmaKey).append("',extraData:{pageid:'")
									.append(fragment.getPageId()).append("'}}})").toString());
			}
		}
	}
}
