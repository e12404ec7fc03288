/*
 * Callback for fetched web data: a code of 1 passes the response text to applyTabBarConfig, and
 * any other code shows the activity's error view.
 */
package com.wellebex.miniapp;

class LMASplashActivity3$5 implements LMAJSCoreManager.WebDataCallback {
    final LMASplashActivity3 activity;

    LMASplashActivity3$5(LMASplashActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, String response) {
        if(code == 1) {
            this.activity.applyTabBarConfig(response);
        } else {
            this.activity.showErrorView();
        }

    }
}
