package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Responds to RELOAD_MINIAPP broadcasts for this mini app. When the core manager still holds the
 * same bridge, it is released and reloaded; otherwise the activity adopts the manager's current
 * bridge.
 */
class LMASplashReloadReceiver extends BroadcastReceiver {
  final LMASplashActivity activity;

  LMASplashReloadReceiver(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // A different action, a missing id or another app's id leaves the bridge unchanged, since
    // equals on a mismatched or null id is false.
    if ("RELOAD_MINIAPP".equals(intent.getAction())) {
      String str = intent.getStringExtra("lmabridgeid");
      if (this.activity.miniAppKey.equals(str) && this.activity.jsBridge != null) {
        // Same bridge still registered: tear it down and load a fresh one; otherwise adopt the registered one
        if (this.activity.jsBridge.toString().equals(LMAJSCoreManager.getInstance().getBridge(str).toString())) {
          // The release comes before loadBridge so two bridges are not kept for one key.
          this.activity.jsBridge.release();
          this.activity.jsBridge = null;
          this.activity.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.activity.miniAppKey);
          return;
        } 
        this.activity.jsBridge = LMAJSCoreManager.getInstance().getBridge(str);
      } 
    } 
  }
}
