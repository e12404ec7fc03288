/*
 * Runnable whose one job is to call the activity's playSplashAnimation() when run.
 */
package com.wellebex.miniapp;

class LMASplashActivity3$9 implements Runnable {
    final LMASplashActivity3 activity;

    LMASplashActivity3$9(LMASplashActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.playSplashAnimation();
    }
}
