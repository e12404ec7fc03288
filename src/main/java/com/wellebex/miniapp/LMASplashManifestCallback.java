/*
 * Forwards a WebDataCallback result to its splash activity: code 1 hands the text to
 * parseManifest, any other code shows the error view.
 */
package com.wellebex.miniapp;

class LMASplashManifestCallback implements LMAJSCoreManager.WebDataCallback {
  final LMASplashActivity activity;

  LMASplashManifestCallback(LMASplashActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void onResult(int code, String text) {
    if (code == 1) {
      this.activity.parseManifest(text);
      return;
    } 
    // Any code but 1 drops the text.
    this.activity.showErrorView();
  }
}
