/*
 * Listens for the RELOAD_MINIAPP broadcast and refreshes the activity's jsBridge when the
 * broadcast's "lmabridgeid" extra equals the activity's miniAppKey and a bridge is held. If the
 * held bridge matches the one the core manager currently holds for that id, it is destroyed and
 * reloaded; otherwise the activity adopts the manager's bridge.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LMASplashActivity4$1 extends BroadcastReceiver {
    final LMASplashActivity4 activity;

    LMASplashActivity4$1(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String bridgeId;
        if("RELOAD_MINIAPP".equals(intent.getAction())) {
            bridgeId = intent.getStringExtra("lmabridgeid");
            if(this.activity.miniAppKey.equals(bridgeId) && this.activity.jsBridge != null) {
                // Bridges are compared by their toString() text, not by reference.
                if(this.activity.jsBridge.toString().equals(LMAJSCoreManager.getInstance().getBridge(bridgeId).toString())) {
                    this.activity.jsBridge.destroy();
                    // The old bridge is destroyed and the field cleared before loadBridge, so a
                    // failed load leaves no destroyed bridge in use.
                    this.activity.jsBridge = null;
                    this.activity.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.activity.miniAppKey);
                } else {
                    this.activity.jsBridge = LMAJSCoreManager.getInstance().getBridge(bridgeId);
                }
            }
        }

    }

}
