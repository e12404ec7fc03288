package com.wellebex.miniapp;

import android.view.View;

/**
 * Clears the loading overlay. It stops both animations, detaches it from the layout, hides it and
 * nulls the field so the reload task can show a new one later.
 */
class LMASplashLoadingViewRemover implements Runnable {
  final LMASplashActivity activity;

  LMASplashLoadingViewRemover(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    if (this.activity.loadingView != null) {
      this.activity.loadingView.getAnimatedView().clearAnimation();
      this.activity.loadingView.clearAnimation();
      this.activity.getmLayout().removeView(this.activity.loadingView);
      // Hidden as well as removed, so it stays invisible even if something still holds a reference
      // to it.
      this.activity.loadingView.setVisibility(View.GONE);
      this.activity.loadingView = null;
    } 
  }
}
