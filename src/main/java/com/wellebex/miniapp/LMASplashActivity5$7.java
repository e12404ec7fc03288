/*
 * Runnable that tears down the loading view: it stops both animations, removes the view from
 * mLayout, hides it and clears the field.
 */
package com.wellebex.miniapp;

class LMASplashActivity5$7 implements Runnable {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$7(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void run() {
        // The first run nulls loadingView, so a second run does nothing.
        if (this.this$0.loadingView != null) {
            this.this$0.loadingView.getAnimationView().clearAnimation();
            this.this$0.loadingView.clearAnimation();
            this.this$0.mLayout.removeView(this.this$0.loadingView);
            this.this$0.loadingView.setVisibility(8);
            this.this$0.loadingView = null;
        }
    }
}
