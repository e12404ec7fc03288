/*
 * Click listener that opens the menu by calling showMenu on the owning LMASplashActivity5.
 */
package com.wellebex.miniapp;

import android.view.View;

class LMASplashActivity5$2 implements View.OnClickListener {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$2(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onClick(View view) {
        this.this$0.showMenu();
    }
}
