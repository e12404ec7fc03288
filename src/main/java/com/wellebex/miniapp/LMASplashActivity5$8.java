/*
 * Per-tab receiver for TABBAR_CLICK broadcasts that captures a tab index and page key. For a real
 * click it sends the script thread the tapped index, page id and configured path, then unregisters
 * itself. A first-time broadcast sends no event and unregisters only for tab 0.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LMASplashActivity5$8 extends BroadcastReceiver {
    final LMASplashActivity5 this$0;
    final int val$index;
    final String val$pageKey;

    LMASplashActivity5$8(LMASplashActivity5 lmaSplashActivity5, int i, String str) {
        this.this$0 = lmaSplashActivity5;
        this.val$index = i;
        this.val$pageKey = str;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("TABBAR_CLICK".equals(intent.getAction())) {
            // A missing firsttime extra, or any value other than "true", counts as a real click.
            if (intent.getStringExtra("firsttime") == null || !intent.getStringExtra("firsttime").equals("true")) {
                // Without a bridge or a page for pageKey the click is dropped and the receiver
                // stays registered.
                if (this.this$0.jsBridge != null && this.this$0.jsBridge.getPage(this.val$pageKey) != null) {
                    // Example: index 2, page id p1 and path a/b give
                    // triggerEvent('onTabBarClick',{index:'2',pageId:'p1',path:'a/b'}).
                    this.this$0.jsBridge.evaluateScript("__thread__.triggerEvent('onTabBarClick',{index:'" + this.val$index + "',pageId:'" + this.this$0.jsBridge.getPage(this.val$pageKey).getPageInfo().getPageId() + "',path:'" + this.this$0.tabConfigs[this.val$index].optString("page") + "'})");
                    this.this$0.unregisterTabBarClickReceiver();
                }
            } else if (this.val$index == 0) {
                this.this$0.unregisterTabBarClickReceiver();
            }
        }
    }
}
