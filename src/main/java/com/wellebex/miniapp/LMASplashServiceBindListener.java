package com.wellebex.miniapp;

import android.os.RemoteException;

/**
 * When the multi-process service binds, registers the activity under miniAppKey along with its
 * component's short name. A RemoteException is only logged.
 */
class LMASplashServiceBindListener implements IMultiProcessOnBind {
  final LMASplashActivity activity;

  LMASplashServiceBindListener(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onBind() {
    try {
      // jsBridge and its multi-process API are not checked here, so both must exist before onBind
      // is called.
      this.activity.jsBridge.getMultiProcessApi().registerActivity(this.activity.miniAppKey, this.activity.getComponentName().toShortString());
      return;
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
      return;
    } 
  }
}
