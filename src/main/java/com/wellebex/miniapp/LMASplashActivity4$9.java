/*
 * Runnable whose one job is to call the activity's playSplashAnimation() when run.
 */
package com.wellebex.miniapp;

class LMASplashActivity4$9 implements Runnable {
    final LMASplashActivity4 activity;

    LMASplashActivity4$9(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.playSplashAnimation();
    }
}
