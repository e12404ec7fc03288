/*
 * Runnable that tears down the loading view if one is shown: it stops the view's animations,
 * removes it from mLayout, hides it and clears the field.
 */
package com.wellebex.miniapp;

import android.view.View;

class LMASplashActivity4$7 implements Runnable {
    final LMASplashActivity4 activity;

    LMASplashActivity4$7(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(this.activity.loadingView != null) {
            this.activity.loadingView.getAnimationView().clearAnimation();
            this.activity.loadingView.clearAnimation();
            this.activity.mLayout.removeView(this.activity.loadingView);
            this.activity.loadingView.setVisibility(View.GONE);
            // Clearing the field lets the reload runnable, which only acts while loadingView is
            // null, create a new one.
            this.activity.loadingView = null;
        }

    }
}
