package com.wellebex.miniapp;

class LMASplashActivity$7 implements Runnable {
  final LMASplashActivity activity;

  LMASplashActivity$7(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void run() {
    // Runs at most once per loading view. The field is nulled so the reload runnable can show a
    // new one.
    if (this.activity.loadingView != null) {
      this.activity.loadingView.getAnimatedView().clearAnimation();
      this.activity.loadingView.clearAnimation();
      this.activity.getmLayout().removeView(this.activity.loadingView);
      this.activity.loadingView.setVisibility(8);
      this.activity.loadingView = null;
    } 
  }
}
