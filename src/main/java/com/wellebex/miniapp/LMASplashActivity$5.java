package com.wellebex.miniapp;

class LMASplashActivity$5 implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity activity;

  LMASplashActivity$5(LMASplashActivity paramLMASplashActivity) {
    this.activity = paramLMASplashActivity;
  }
  
  @Override
  public void onResult(int paramInt, String paramString) {
    // Only code 1 passes the string to parseManifest. Any other code shows the error view.
    if (paramInt == 1) {
      this.activity.parseManifest(paramString);
      return;
    } 
    this.activity.showErrorView();
  }
}
