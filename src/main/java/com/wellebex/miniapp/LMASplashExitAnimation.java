package com.wellebex.miniapp;

/**
 * Posted task that runs the activity's playExitAnimation.
 */
class LMASplashExitAnimation implements Runnable {
  final LMASplashActivity activity;

  LMASplashExitAnimation(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run() {
    this.activity.playExitAnimation();
  }
}
