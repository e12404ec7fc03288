/*
 * Runnable that reloads the mini app from scratch. It swaps the error view for a fresh loading
 * view, drops the cached bridge for miniAppKey and destroys any bridge still returned. It then
 * either loads a new bridge and re-reads the manifest from the launch intent's extras, or, for an
 * offline widget, registers a receiver for pack updates and asks the offline update manager to
 * sync the pack.
 */
package com.wellebex.miniapp;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.manager.GmuManager;

class LMASplashActivity3$ReloadMiniappInterface$1 implements Runnable {
    final LMASplashActivity3.ReloadMiniappInterface reloadInterface;

    LMASplashActivity3$ReloadMiniappInterface$1(LMASplashActivity3.ReloadMiniappInterface reloadInterface) {
        this.reloadInterface = reloadInterface;
    }

    @Override
    public void run() {
        // A non-null loadingView means a load is already under way, so the run does nothing.
        if(this.reloadInterface.activity.loadingView == null) {
            try {
                this.reloadInterface.activity.removeErrorView();
                this.reloadInterface.activity.loadingView = new LMALoadingView(this.reloadInterface.activity.getActivity());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                // The loading view goes just below the topmost child, or at index 0 when the
                // layout has one child or none; with three children it goes at index 2.
                this.reloadInterface.activity.getBaseLayout().addView(this.reloadInterface.activity.loadingView, this.reloadInterface.activity.getBaseLayout().getChildCount() - 1 > 0?this.reloadInterface.activity.getBaseLayout().getChildCount() - 1:0, params);
                this.reloadInterface.activity.loadingView.startLoading();
                // The bridge is removed from the manager before being looked up again; whatever
                // getBridge still returns is destroyed and jsBridge is left null.
                LMAJSCoreManager.getInstance().removeBridge(this.reloadInterface.activity.miniAppKey);
                this.reloadInterface.activity.jsBridge = LMAJSCoreManager.getInstance().getBridge(this.reloadInterface.activity.miniAppKey);
                if(this.reloadInterface.activity.jsBridge != null) {
                    this.reloadInterface.activity.jsBridge.destroy();
                    this.reloadInterface.activity.jsBridge = null;
                }

                // A null or empty offlineWidgetId selects the online path: new bridge plus
                // manifest load.
                if(TextUtils.isEmpty(this.reloadInterface.activity.offlineWidgetId)) {
                    this.reloadInterface.activity.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.reloadInterface.activity.miniAppKey);
                    Bundle extras = this.reloadInterface.activity.getIntent().getExtras();
                    this.reloadInterface.activity.loadManifest(extras);
                } else if(GmuManager.getInstance().getOfflineUpdateManager() != null && !this.reloadInterface.activity.offlineWidgetId.contains("/") && !this.reloadInterface.activity.offlineWidgetId.contains("#")) {
                    // The receiver is created and registered before the sync starts, so
                    // OFFLINE_PACK_UPDATE and debugRefresh broadcasts sent during the sync are
                    // caught.
                    this.reloadInterface.activity.offlineReceiver = this.reloadInterface.activity.new MyOfflineBroadcastReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("OFFLINE_PACK_UPDATE");
                    filter.addAction("debugRefresh");
                    LocalBroadcastManager.getInstance(this.reloadInterface.activity.getActivity()).registerReceiver(this.reloadInterface.activity.offlineReceiver, filter);
                    // The sync host is the widget id with a fixed suffix appended.
                    GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this.reloadInterface.activity.getActivity(), this.reloadInterface.activity.offlineWidgetId + ".vhost.light.com");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
