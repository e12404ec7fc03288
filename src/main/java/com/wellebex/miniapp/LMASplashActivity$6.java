package com.wellebex.miniapp;

class LMASplashActivity$6 implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity activity;

  LMASplashActivity$6(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void onResult(int paramInt, String paramString) {
    // Ignores the result and resets the tab bar to the first tab.
    this.activity.refreshTabBar(0);
    this.activity.tabBarGroup.setChecked(0);
  }
}
