package com.wellebex.miniapp;

import android.view.View;

/**
 * Click handler that opens the mini app menu through showMenu.
 */
class LMASplashActivity$2 implements View.OnClickListener {
  final LMASplashActivity activity;

  LMASplashActivity$2(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void onClick(View paramView) {
    this.activity.showMenu();
  }
}
