/*
 * Web data callback: result code 1 hands the fetched string to access$12400 on the activity, and
 * any other code shows the error view.
 */
package com.wellebex.miniapp;

class LMASplashActivity5$5 implements LMAJSCoreManager.WebDataCallback {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$5(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onResult(int resultCode, String result) {
        if (resultCode == 1) {
            LMASplashActivity5.access$12400(this.this$0, result);
        } else {
            this.this$0.showErrorView();
        }
    }
}
