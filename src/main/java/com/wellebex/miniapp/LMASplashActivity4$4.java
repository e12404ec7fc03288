/*
 * Bind callback that, once the multi-process connection reports it is bound, registers this
 * activity with the bridge's remote service under its miniAppKey and short component name.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;

class LMASplashActivity4$4 implements IMultiProcessOnBind {
    final LMASplashActivity4 activity;

    LMASplashActivity4$4(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onBind() {
        try {
            // Requires jsBridge and its remote service to be set when onBind fires; a
            // RemoteException is only logged.
            this.activity.jsBridge.getRemoteService().bindActivity(this.activity.miniAppKey, this.activity.getComponentName().toShortString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
}
