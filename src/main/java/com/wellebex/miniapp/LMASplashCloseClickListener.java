/*
 * Handles the close button of the splash activity. It notifies the multi-process API of the close,
 * then clears preview state or sends the task back, and always finishes with the hold and exit
 * transition.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;

class LMASplashCloseClickListener implements View.OnClickListener {
  final LMASplashActivity activity;

  LMASplashCloseClickListener(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    // The notification is skipped when the bridge or its API is null; a RemoteException is only
    // logged so the close still goes ahead.
    try {
      if (this.activity.jsBridge != null && this.activity.jsBridge.getMultiProcessApi() != null)
        this.activity.jsBridge.getMultiProcessApi().notifyClose(); 
    } catch (RemoteException remoteException) {
      remoteException.printStackTrace();
    } 
    // In preview mode, any active debug session is turned off and its key cleared. The
    // XUIPageManager registered for miniAppKey is then taken out of HybridCore and its pages
    // cleared.
    if (GmuManager.getInstance().getPreviewStatus()) {
      if (LMAJSCoreManager.getInstance().isDebugMode()) {
        LMAJSCoreManager.getInstance().setDebugKey(null);
        LMAJSCoreManager.getInstance().getDebugManager().setEnabled(false);
      } 
      XUIPageManager xUIPageManager = (XUIPageManager)HybridCore.getInstance().getMiniAppPageManagers().remove(this.activity.miniAppKey);
      if (xUIPageManager != null)
        xUIPageManager.clearAllPages(); 
    } else {
      // Otherwise the keyboard is hidden using the decor view's window token, and the task moves
      // back while the activity stays alive.
      InputMethodManager inputMethodManager = (InputMethodManager)this.activity.getSystemService("input_method");
      if (inputMethodManager != null)
        inputMethodManager.hideSoftInputFromWindow(this.activity.getWindow().getDecorView().getWindowToken(), 0); 
      this.activity.moveTaskToBack(true);
    } 
    // Applied in both branches so the exit animation is the same for preview and normal closes.
    this.activity.overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
  }
}
