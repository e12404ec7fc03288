/*
 * Runnable that hides the splash screen by calling hideSplash on the owning activity.
 */
package com.wellebex.miniapp;

class LMASplashActivity5$9 implements Runnable {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$9(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void run() {
        this.this$0.hideSplash();
    }
}
