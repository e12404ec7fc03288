/*
 * Click listener that opens the activity's menu by calling showMenu() each time the bound view is
 * tapped.
 */
package com.wellebex.miniapp;

import android.view.View;

class LMASplashActivity3$2 implements View.OnClickListener {
    final LMASplashActivity3 activity;

    LMASplashActivity3$2(LMASplashActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showMenu();
    }
}
