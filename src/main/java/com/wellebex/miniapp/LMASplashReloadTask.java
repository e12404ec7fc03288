package com.wellebex.miniapp;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.manager.GmuManager;

/**
 * Reloads the mini app without restarting the activity. When no loading view exists, it removes
 * the error view, adds a loading view and discards the cached bridge. It then either loads a new
 * bridge and the manifest from the intent extras, or, for an offline widget, waits for a package
 * update broadcast after asking the offline manager to sync. While loadingView is set, repeated
 * calls do nothing. Exceptions are logged.
 */
class LMASplashReloadTask implements Runnable {
  final LMASplashActivity.ReloadMiniappInterface reloadInterface;

  LMASplashReloadTask(LMASplashActivity.ReloadMiniappInterface reloadInterface) {
    this.reloadInterface = reloadInterface;
  }
  
  @Override
  public void run() {
    if (this.reloadInterface.owner.loadingView == null)
      try {
        this.reloadInterface.owner.removeErrorView();
        this.reloadInterface.owner.loadingView = new LMALoadingView(this.reloadInterface.owner.getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        // Placed one below the top child. With 4 children the index is 3; with 0 or 1 children it
        // is 0.
        this.reloadInterface.owner.getBaseLayout().addView(this.reloadInterface.owner.loadingView, (this.reloadInterface.owner.getBaseLayout().getChildCount() - 1 > 0) ? (this.reloadInterface.owner.getBaseLayout().getChildCount() - 1) : 0, layoutParams);
        this.reloadInterface.owner.loadingView.startLoading();
        // Removing from the manager and then releasing any bridge still returned ensures
        // loadBridge builds a fresh one.
        LMAJSCoreManager.getInstance().removeBridge(this.reloadInterface.owner.miniAppKey);
        this.reloadInterface.owner.jsBridge = LMAJSCoreManager.getInstance().getBridge(this.reloadInterface.owner.miniAppKey);
        if (this.reloadInterface.owner.jsBridge != null) {
          this.reloadInterface.owner.jsBridge.release();
          this.reloadInterface.owner.jsBridge = null;
        } 
        // Empty or null offlineWidgetId selects the direct load path.
        if (TextUtils.isEmpty(this.reloadInterface.owner.offlineWidgetId)) {
          this.reloadInterface.owner.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.reloadInterface.owner.miniAppKey);
          Bundle bundle = this.reloadInterface.owner.getIntent().getExtras();
          this.reloadInterface.owner.loadManifest(bundle);
        } else if (GmuManager.getInstance().getOfflineUpdateManager() != null && !this.reloadInterface.owner.offlineWidgetId.contains("/") && !this.reloadInterface.owner.offlineWidgetId.contains("#")) {
          // Offline package: reload continues once the package update broadcast arrives
          this.reloadInterface.owner.offlineReceiver = this.reloadInterface.owner.new MyOfflineBroadcastReceiver();
          // Registered for OFFLINE_PACK_UPDATE and debugRefresh before the sync starts, so the
          // reply is caught.
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction("OFFLINE_PACK_UPDATE");
          intentFilter.addAction("debugRefresh");
          LocalBroadcastManager.getInstance(this.reloadInterface.owner.getActivity()).registerReceiver(this.reloadInterface.owner.offlineReceiver, intentFilter);
          // Ids containing '/' or '#' never reach this call; the id becomes the host name with a
          // fixed suffix.
          GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this.reloadInterface.owner.getActivity(), this.reloadInterface.owner.offlineWidgetId + ".vhost.light.com");
        } 
      } catch (Exception exception) {
        exception.printStackTrace();
      }  
  }
}
