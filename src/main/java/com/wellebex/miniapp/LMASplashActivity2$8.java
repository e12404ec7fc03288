/*
 * Per-tab receiver for TABBAR_CLICK broadcasts. It forwards a tab click to the JS thread as an
 * onTabBarClick event with the tab index, page id and configured page path, then unregisters
 * itself through the activity.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LMASplashActivity2$8 extends BroadcastReceiver {
  final LMASplashActivity2 activity;
  final int index;
  final String pageId;

  LMASplashActivity2$8(LMASplashActivity2 paramLMASplashActivity2, int paramInt, String paramString) {
    this.activity = paramLMASplashActivity2;
    this.index = paramInt;
    this.pageId = paramString;
  }
  
  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    // A firsttime=true broadcast sends no event; only the receiver for tab 0 unregisters on it.
    if ("TABBAR_CLICK".equals(paramIntent.getAction()))
      if (paramIntent.getStringExtra("firsttime") != null && paramIntent.getStringExtra("firsttime").equals("true")) {
        if (this.index == 0)
          this.activity.unregisterTabBarClickReceiver(); 
      } else {
        // While the bridge or the page is missing, nothing is sent and the receiver stays
        // registered.
        if (this.activity.jsBridge == null || this.activity.jsBridge.getPage(this.pageId) == null)
          return; 
        // For example, index 1 with page "pages/b" produces
        // triggerEvent('onTabBarClick',{index:'1',pageId:'<id>',path:'pages/b'}).
        this.activity.jsBridge.evaluateScript("__thread__.triggerEvent('onTabBarClick',{index:'" + this.index + "',pageId:'" + this.activity.jsBridge.getPage(this.pageId).getPageInfo().getPageId() + "',path:'" + this.activity.tabConfigs[this.index].optString("page") + "'})");
        this.activity.unregisterTabBarClickReceiver();
      }  
  }
}
