/*
 * Preview web fragment. It shows a loading dialog when its content view is created and dismisses
 * it when a LIGHTVIEV_PREVIEW_COMPLETE local broadcast arrives. Only one receiver is registered at
 * a time, and it unregisters after the first completion or on destroy. onDestroy also removes
 * hidden pages keyed by class, bundle title and index, and turns debugging off if a debug server
 * was set.
 */
package com.wellebex.lightview.apppreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.lightview.debug.DebugModule;
import com.wellebex.webgmu.WebGMUFragment;

public class PreviewWebFragment extends WebGMUFragment {

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The receiver is registered before the dialog is shown, so that the completion broadcast
		// can dismiss it.
		registerPreviewReceiver();
		LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), "h5");
		return super.onCreateContentView(inflater, container,
				savedInstanceState);
	}
	
	/**
	 * Nulls the field so that a later registerPreviewReceiver creates a new receiver. Calling it
	 * again does nothing.
	 */
	private void unregisterPreviewReceiver(){
		if(previewReceiver != null)
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(previewReceiver);
		previewReceiver = null;
	}
	/**
	 * 注册预览完成的广播
	 */
	private void registerPreviewReceiver() {
		// While a receiver is registered, a repeat call adds nothing.
		if (previewReceiver == null) {
			previewReceiver = new PreviewReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("LIGHTVIEV_PREVIEW_COMPLETE");
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					previewReceiver, filter);
		}
	}

	private class PreviewReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("LIGHTVIEV_PREVIEW_COMPLETE".equals(action)) {
				LoadingDialog.dismissLoading();
				unregisterPreviewReceiver();
			}
		}

	}

	private BroadcastReceiver previewReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getActivity() instanceof GMUActivity) {
			Bundle[] gmuBundles = ((GMUActivity) getActivity()).mGmuBundles;
			if (gmuBundles != null) {
				for (int i = 0; i < gmuBundles.length; i++) {
					Bundle bundle = gmuBundles[i];
					String title = bundle
							.getString("bundle_key_gmu_title");
					// For title Home at index 1, the key ends in PreviewWebFragment.Home1,
					// matching the index in the array.
					String gmuKey = this.getClass().getName() + "." + title + i;
					HybridCore.getInstance().getPageManager().removeHiddenPage(gmuKey);
				}
			}
		}
		unregisterPreviewReceiver();
		// Resetting debugServer to empty means a later destroy will not disable debugging a second
		// time.
		if(!TextUtils.isEmpty(AppPreviewManager.debugServer)){
			DebugModule.disableDebug();
			AppPreviewManager.debugServer = "";
		}
	
	}

	/**
	 * Constant type label for this preview: "web".
	 */
	public static String getPreviewType() {
		return "web";
	}

}
