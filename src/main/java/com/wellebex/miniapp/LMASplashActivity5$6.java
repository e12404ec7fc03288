/*
 * Web data callback that ignores its code and text, always calling access$12200 with 0 and then
 * checking the first tab.
 */
package com.wellebex.miniapp;

class LMASplashActivity5$6 implements LMAJSCoreManager.WebDataCallback {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$6(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onResult(int i, String str) {
        LMASplashActivity5.access$12200(this.this$0, 0);
        this.this$0.tabBarGroup.setChecked(0);
    }
}
