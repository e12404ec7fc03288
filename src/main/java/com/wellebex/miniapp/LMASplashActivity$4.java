package com.wellebex.miniapp;

import android.os.RemoteException;

/**
 * On bind, registers this activity with the remote service under miniAppKey. Needs jsBridge and
 * its remote service already set.
 */
class LMASplashActivity$4 implements IMultiProcessOnBind {
  final LMASplashActivity activity;

  LMASplashActivity$4(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void onBind() {
    try {
      this.activity.jsBridge.getMultiProcessApi().registerActivity(this.activity.miniAppKey, this.activity.getComponentName().toShortString());
      return;
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
      return;
    } 
  }
}
