/*
 * Handles two broadcasts aimed at one bridge key. RELOAD_MINIAPP rebuilds the bridge and
 * reinitializes the web view when the key matches and a bridge is attached. MINIAPP_LOAD_ERROR
 * shows the error view in the container and releases the fragment's bridge if it is the one
 * registered for that key.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

class ReloadReceiver extends BroadcastReceiver {
  private final LMAFragment fragment;

  ReloadReceiver(LMAFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("RELOAD_MINIAPP".equals(intent.getAction())) {
      String bridgeId = intent.getStringExtra("lmabridgeid");
      if (fragment.lmaKey.equals(bridgeId) && fragment.jsBridge != null) {
        // If the fragment owns the registered bridge, that bridge is released and a new one is
        // loaded below. Otherwise a mini-app reuses the registered bridge with multi-load off and
        // returns early, skipping the preview refresh. A non-mini-app keeps its current firstLoad
        // value.
        if (fragment.jsBridge.equals(LMAJSCoreManager.getInstance().getBridge(bridgeId))) {
          fragment.jsBridge.release();
          fragment.jsBridge = null;
          fragment.firstLoad = true;
        } else
        if (fragment.isMiniApp) {
          LMAJSCoreManager.getInstance().setMultiLoad(!fragment.isMiniApp);
          fragment.jsBridge = LMAJSCoreManager.getInstance().getBridge(fragment.lmaKey);
          fragment.firstLoad = true;
          fragment.initWebView();
          return;
        }
        if (fragment.firstLoad) {
          fragment.jsBridge = LMAJSCoreManager.getInstance().loadBridge(fragment.lmaKey, Boolean.valueOf(!fragment.isMiniApp));
        } else {
          LMAJSCoreManager.getInstance().setMultiLoad(!fragment.isMiniApp);
          fragment.jsBridge = LMAJSCoreManager.getInstance().getBridge(fragment.lmaKey);
        }
        if (fragment.useLightWeb) {
          fragment.refreshAppPreview();
        }
        fragment.initWebView();
      }
    } else
    if ("MINIAPP_LOAD_ERROR".equals(intent.getAction())) {
      String bridgeId = intent.getStringExtra("lmabridgeid");
      if (bridgeId.equals(fragment.lmaKey) && fragment.getContainer() != null) {
        View view = fragment.getErrorView();
        // The error view may still belong to another parent; it is detached first because addView
        // throws for a view that already has a parent.
        if (view.getParent() != null) {
          ((ViewGroup) view.getParent()).removeAllViews();
        }
        fragment.getContainer().removeAllViews();
        fragment.getContainer().addView(view, new ViewGroup.LayoutParams(-1, -1));
        view.setVisibility(View.VISIBLE);
        if (fragment.jsBridge != null && fragment.jsBridge.equals(LMAJSCoreManager.getInstance().getBridge(bridgeId))) {
          fragment.jsBridge.release();
          fragment.jsBridge = null;
        }
      }
    }
  }
}
