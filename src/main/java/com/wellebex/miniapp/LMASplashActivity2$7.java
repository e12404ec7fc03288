/*
 * Removes the loading overlay: it stops its animations, detaches it from mLayout, hides it and
 * clears the field. A later reload then sees loadingView as null and may build a new one.
 */
package com.wellebex.miniapp;

class LMASplashActivity2$7 implements Runnable {
  final LMASplashActivity2 activity;

  LMASplashActivity2$7(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void run() {
    if (this.activity.loadingView != null) {
      this.activity.loadingView.getAnimatedView().clearAnimation();
      this.activity.loadingView.clearAnimation();
      this.activity.mLayout.removeView(this.activity.loadingView);
      this.activity.loadingView.setVisibility(8);
      this.activity.loadingView = null;
    } 
  }
}
