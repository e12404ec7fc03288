/*
 * Callback for fetched web data: a code of 1 passes the response text to applyManifestConfig, and
 * any other code shows the activity's error view.
 */
package com.wellebex.miniapp;

class LMASplashActivity4$5 implements LMAJSCoreManager.WebDataCallback {
    final LMASplashActivity4 activity;

    LMASplashActivity4$5(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, String response) {
        if(code == 1) {
            this.activity.applyManifestConfig(response);
        } else {
            this.activity.showErrorView();
        }

    }
}
