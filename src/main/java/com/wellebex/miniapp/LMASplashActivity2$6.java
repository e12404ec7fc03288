/*
 * Whatever the result, refreshes the icons for tab 0 and marks tab 0 as checked.
 */
package com.wellebex.miniapp;

class LMASplashActivity2$6 implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity2 activity;

  LMASplashActivity2$6(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void onResult(int paramInt, String paramString) {
    this.activity.updateTabIcons(0);
    this.activity.tabBarGroup.setChecked(0);
  }
}
