/*
 * Receives the manifest fetch result. Code 1 means success and the string is applied as the
 * manifest; any other code shows the error view.
 */
package com.wellebex.miniapp;

class LMASplashActivity2$5 implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity2 activity;

  LMASplashActivity2$5(LMASplashActivity2 paramLMASplashActivity2) {
    this.activity = paramLMASplashActivity2;
  }
  
  @Override
  public void onResult(int paramInt, String paramString) {
    if (paramInt == 1) {
      this.activity.applyManifest(paramString);
      return;
    } 
    this.activity.showErrorView();
  }
}
