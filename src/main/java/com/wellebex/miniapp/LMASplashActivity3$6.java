/*
 * Callback that ignores both code and response and, whenever called, refreshes the tab icons for
 * index 0 and checks the first tab.
 */
package com.wellebex.miniapp;

class LMASplashActivity3$6 implements LMAJSCoreManager.WebDataCallback {
    final LMASplashActivity3 activity;

    LMASplashActivity3$6(LMASplashActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int code, String response) {
        this.activity.updateTabIcons(0);
        this.activity.tabBarGroup.setChecked(0);
    }
}
