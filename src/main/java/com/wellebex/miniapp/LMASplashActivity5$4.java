/*
 * Bind callback that, once the multi-process connection is up, registers this activity with the
 * bridge's remote service under miniAppKey and its short component name.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;

class LMASplashActivity5$4 implements IMultiProcessOnBind {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$4(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onBind() {
        try {
            // jsBridge and its remote service must be non-null when onBind fires; a
            // RemoteException is only logged.
            this.this$0.jsBridge.getRemoteService().registerActivity(this.this$0.miniAppKey, this.this$0.getComponentName().toShortString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
