package com.wellebex.miniapp;

/**
 * Posted task that plays the exit animation.
 */
class LMASplashActivity$9 implements Runnable {
  final LMASplashActivity activity;

  LMASplashActivity$9(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void run() {
    this.activity.playExitAnimation();
  }
}
