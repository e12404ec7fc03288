/*
 * Posted task that starts the splash exit animation through playSplashExitAnimation.
 */
package com.wellebex.miniapp;

class LMASplashActivity2$9 implements Runnable {
  final LMASplashActivity2 activity;

  LMASplashActivity2$9(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void run() {
    this.activity.playSplashExitAnimation();
  }
}
