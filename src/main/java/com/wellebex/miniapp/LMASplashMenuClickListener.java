package com.wellebex.miniapp;

import android.view.View;

/**
 * Click listener that shows the splash activity's menu through showMenu.
 */
class LMASplashMenuClickListener implements View.OnClickListener {
  final LMASplashActivity activity;

  LMASplashMenuClickListener(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onClick(View view) {
    this.activity.showMenu();
  }
}
