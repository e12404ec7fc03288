/*
 * Reacts to an OFFLINE_PACK_UPDATE broadcast by hiding the loading view and then either reporting
 * a load error or, when no bridge is attached, attaching a JavaScript bridge and starting the
 * page. The update state comes from an extra keyed by the vhost name: -1 reports an error, 0 does
 * nothing more. If the pack info map holds a different version, the cached start context is
 * released and the fragment is marked for a first load with that version.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.update.H5OfflinePackManager;

import org.json.JSONException;
import org.json.JSONObject;

class OfflinePackReceiver extends BroadcastReceiver {
  private final LMAFragment fragment;

  OfflinePackReceiver(LMAFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean noBridge = false;
    if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
      if (fragment.getLoadingView() != null) {
        fragment.getLoadingView().setVisibility(8);
      }
      // Example: vhostName demo gives the key demo.vhost.light.com, the same key used to read the
      // pack info map below.
      String vhostfix = (new StringBuilder()).append(fragment.vhostName).append(".vhost.light.com").toString();
      int updateState = intent.getIntExtra(vhostfix, 0);
      if (updateState == -1) {
        if (fragment.lifeCycle != null) {
          fragment.lifeCycle.onLoadError();
        }
        fragment.sendLoadError();
      } else if (updateState != 0 && fragment.jsBridge == null) {
        String newVersion = fragment.packVersion;
        if (!TextUtils.isEmpty(fragment.vhostName) && H5OfflinePackManager.getInstance().getPackInfoMap() != null) {
          String packInfo = (String) H5OfflinePackManager.getInstance().getPackInfoMap().get((new StringBuilder()).append(fragment.vhostName).append(".vhost.light.com").toString());

          if (!TextUtils.isEmpty(packInfo)) {
              JSONObject jsonObject = null;
              try {
                  jsonObject = new JSONObject(packInfo);
                  // A missing version field yields the empty string, which differs from any
                  // nonempty stored version and so counts as a change; a parse error keeps the
                  // stored version.
                  newVersion = jsonObject.optString("version", "");
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
        }
        if (!newVersion.equals(fragment.packVersion)) {
          fragment.jsBridge = LMAJSCoreManager.getInstance().getBridge(fragment.lmaKey);
          if (fragment.jsBridge != null && fragment.getActivity() != null) {
            LMAContext startContext = LMAContextFactory.takeContext(fragment.getActivity(), fragment.getGMUInputParam().optString("startPage"));
            if (startContext != null) {
              startContext.release();
            }
            // When isLastMultiLoad is true for the key, the bridge just fetched is released and
            // cleared before a bridge is chosen below.
            if (LMAJSCoreManager.getInstance().isLastMultiLoad(fragment.lmaKey)) {
              fragment.jsBridge.release();
              fragment.jsBridge = null;
            }
          }
          fragment.firstLoad = true;
          fragment.packVersion = newVersion;
        }
        // Outside mini-app mode a bridge already registered for the key is reused with multi-load
        // on, and firstLoad is true only when none exists. A mini-app always loads its own bridge.
        if (!fragment.isMiniApp) {
          if (LMAJSCoreManager.getInstance().getBridge(fragment.lmaKey) == null) {
            noBridge = true;
          }
          fragment.firstLoad = noBridge;
          if (fragment.firstLoad) {
            fragment.jsBridge = LMAJSCoreManager.getInstance().loadBridge(fragment.lmaKey, Boolean.valueOf(!fragment.isMiniApp));
          } else {
            LMAJSCoreManager.getInstance().setMultiLoad(!fragment.isMiniApp);
            fragment.jsBridge = LMAJSCoreManager.getInstance().getBridge(fragment.lmaKey);
          }
        } else {
          fragment.jsBridge = LMAJSCoreManager.getInstance().loadBridge(fragment.lmaKey, Boolean.valueOf(!fragment.isMiniApp));
        }
        fragment.initWebView();
        // Binding needs the context's page detail for the page id. After binding, a TABBAR_CLICK
        // local broadcast is sent and the page receives onPageAppear.
        if (fragment.jsBridge != null && fragment.lmaContext != null && fragment.lmaContext.getPageDetail() != null) {
          fragment.jsBridge.initContext(fragment.lmaContext.getPageDetail().getPageId(), fragment.lmaContext);
          Intent tabbarIntent = new Intent();
          tabbarIntent.setAction("TABBAR_CLICK");
          LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(tabbarIntent);
          fragment.jsBridge.loadUrl((new StringBuilder()).append("__thread__.triggerEvent('onPageAppear',{pageId:'").append(fragment.lmaContext.getPageDetail().getPageId()).append("'})").toString());
        }
      }
    }
  }
}
