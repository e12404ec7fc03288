/*
 * Once the multi-process service is bound, registers this activity with it under miniAppKey
 * together with the component's short name string. A RemoteException is only logged.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;

class LMASplashActivity2$4 implements IMultiProcessOnBind {
  final LMASplashActivity2 activity;

  LMASplashActivity2$4(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void onBind() {
    try {
      // Expects jsBridge and its remote service to be non-null by the time onBind runs; neither is
      // checked here.
      this.activity.jsBridge.getRemoteService().registerActivity(this.activity.miniAppKey, this.activity.getComponentName().toShortString());
      return;
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
      return;
    } 
  }
}
