/*
 * Reload task for the mini app. When no loading view is showing, it clears the error view, puts up
 * a full-size loading view and discards the current bridge. With no offline widget id it then
 * loads a new bridge and re-runs startup with the launch extras. With an offline id it registers
 * an offline receiver and asks the offline update manager to sync the pack. Any exception is only
 * logged, leaving whatever state had been reached.
 */
package com.wellebex.miniapp;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.wellebex.gmubase.manager.GmuManager;

class LMASplashActivity5$ReloadMiniappInterface$1 implements Runnable {
    final LMASplashActivity5.ReloadMiniappInterface this$1;

    LMASplashActivity5$ReloadMiniappInterface$1(LMASplashActivity5.ReloadMiniappInterface reloadMiniappInterface) {
        this.this$1 = reloadMiniappInterface;
    }

    @Override
    public void run() {
        // A non-null loadingView means a reload is already showing, so this run does nothing.
        if (this.this$1.this$0.loadingView == null) {
            try {
                this.this$1.this$0.removeErrorView();
                this.this$1.this$0.loadingView = new LMALoadingView(this.this$1.this$0.getActivity());
                // The view is inserted one below the top child: with 3 children the index is 2,
                // and with 1 or 0 children it is 0; -1 sizes match the parent.
                this.this$1.this$0.getBaseLayout().addView(this.this$1.this$0.loadingView, this.this$1.this$0.getBaseLayout().getChildCount() + -1 > 0 ? this.this$1.this$0.getBaseLayout().getChildCount() - 1 : 0, new RelativeLayout.LayoutParams(-1, -1));
                this.this$1.this$0.loadingView.startLoading();
                // The manager's entry is removed first, then any bridge still returned for the key
                // is destroyed, so the next load starts without a bridge.
                LMAJSCoreManager.getInstance().removeBridge(this.this$1.this$0.miniAppKey);
                this.this$1.this$0.jsBridge = LMAJSCoreManager.getInstance().getBridge(this.this$1.this$0.miniAppKey);
                if (this.this$1.this$0.jsBridge != null) {
                    this.this$1.this$0.jsBridge.destroy();
                    this.this$1.this$0.jsBridge = null;
                }
                if (TextUtils.isEmpty(this.this$1.this$0.offlineWidgetId)) {
                    this.this$1.this$0.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.this$1.this$0.miniAppKey);
                    LMASplashActivity5.access$12300(this.this$1.this$0, this.this$1.this$0.getIntent().getExtras());
                } else if (GmuManager.getInstance().getOfflineUpdateManager() != null && !this.this$1.this$0.offlineWidgetId.contains("/") && !this.this$1.this$0.offlineWidgetId.contains("#")) {
                    this.this$1.this$0.offlineReceiver = this.this$1.this$0.new MyOfflineBroadcastReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("OFFLINE_PACK_UPDATE");
                    intentFilter.addAction("debugRefresh");
                    // The receiver is registered on the local broadcast manager for
                    // OFFLINE_PACK_UPDATE and debugRefresh before the sync starts, so it is
                    // already listening when the sync runs.
                    LocalBroadcastManager.getInstance(this.this$1.this$0.getActivity()).registerReceiver(this.this$1.this$0.offlineReceiver, intentFilter);
                    // The sync host is the id plus .vhost.light.com; for example, abc gives
                    // abc.vhost.light.com.
                    GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this.this$1.this$0.getActivity(), this.this$1.this$0.offlineWidgetId + ".vhost.light.com");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
