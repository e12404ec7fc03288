/*
 * Click listener that opens the splash activity's menu by calling showMenu on the activity passed
 * in.
 */
package com.wellebex.miniapp;

import android.view.View;

class LMASplashActivity2$2 implements View.OnClickListener {
  final LMASplashActivity2 activity;

  LMASplashActivity2$2(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void onClick(View paramView) {
    this.activity.showMenu();
  }
}
