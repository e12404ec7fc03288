package com.wellebex.miniapp;

/**
 * Callback for tab icon data; whatever the result, it refreshes the tab bar from tab 0 and checks
 * tab 0.
 */
class LMASplashIconsCallback implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity activity;

  LMASplashIconsCallback(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onResult(int code, String text) {
    this.activity.refreshTabBar(0);
    this.activity.tabBarGroup.setChecked(0);
  }
}
