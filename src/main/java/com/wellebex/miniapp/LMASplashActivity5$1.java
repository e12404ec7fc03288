/*
 * A broadcast receiver owned by LMASplashActivity5 that swaps the activity's jsBridge when a
 * RELOAD_MINIAPP broadcast names this activity's miniAppKey. If the activity still holds the same
 * bridge the manager returns for that id, compared by toString, it destroys that bridge and loads
 * a fresh one; otherwise it adopts the manager's current bridge.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LMASplashActivity5$1 extends BroadcastReceiver {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$1(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("RELOAD_MINIAPP".equals(intent.getAction())) {
            String miniAppId = intent.getStringExtra("lmabridgeid");
            // Broadcasts for other mini apps, or ones arriving while no bridge is attached, are
            // ignored; miniAppKey must be non-null for equals to run.
            if (this.this$0.miniAppKey.equals(miniAppId) && this.this$0.jsBridge != null) {
                String intentUrl = this.this$0.jsBridge.toString();
                // getBridge must return non-null for this id, or toString throws.
                String jsBridgeIntentUrl = LMAJSCoreManager.getInstance().getBridge(miniAppId).toString();
                if (intentUrl.equals(jsBridgeIntentUrl)) {
                    this.this$0.jsBridge.destroy();
                    this.this$0.jsBridge = null;
                    this.this$0.jsBridge = LMAJSCoreManager.getInstance().loadBridge(this.this$0.miniAppKey);
                } else {
                    this.this$0.jsBridge = LMAJSCoreManager.getInstance().getBridge(miniAppId);
                }
            }
        }
    }
}
