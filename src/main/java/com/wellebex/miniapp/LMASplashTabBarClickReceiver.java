package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Per-tab TABBAR_CLICK receiver. It sends an onTabBarClick event for its tab to the JS thread,
 * with index, page id and tab path, and then unregisters itself from LocalBroadcastManager.
 */
class LMASplashTabBarClickReceiver extends BroadcastReceiver {
  final LMASplashActivity activity;
  final int index;
  final String pageId;

  LMASplashTabBarClickReceiver(LMASplashActivity activity, int index, String pageId) {
    this.activity = activity;
    this.index = index;
    this.pageId = pageId;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    // Other actions are ignored. With firsttime=true no event is sent, and only the tab 0 receiver
    // unregisters.
    if ("TABBAR_CLICK".equals(intent.getAction()))
      if (intent.getStringExtra("firsttime") != null && intent.getStringExtra("firsttime").equals("true")) {
        if (this.index == 0)
          LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this); 
      } else {
        // If the bridge or the page context is not ready yet, the call returns without
        // unregistering, so a later click can still deliver the event.
        if (this.activity.jsBridge == null || this.activity.jsBridge.getContext2(this.pageId) == null)
          return; 
        // For example, index 2 with page "pages/c" builds
        // triggerEvent('onTabBarClick',{index:'2',pageId:'<id>',path:'pages/c'}).
        this.activity.jsBridge.loadUrl("__thread__.triggerEvent('onTabBarClick',{index:'" + this.index + "',pageId:'" + this.activity.jsBridge.getContext2(this.pageId).getPageDetail().getPageId() + "',path:'" + this.activity.tabConfigs[this.index].optString("page") + "'})");
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this);
      }  
  }
}
