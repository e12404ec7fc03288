/*
 * Click listener that opens the activity's menu by calling showMenu() each time the bound view is
 * tapped.
 */
package com.wellebex.miniapp;

import android.view.View;

class LMASplashActivity4$2 implements View.OnClickListener {
    final LMASplashActivity4 activity;

    LMASplashActivity4$2(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showMenu();
    }
}
