/*
 * Handles the result of fetching the page script: state 1 is success, 0 failure, and any other
 * value does nothing. On success, a non-mini-app fragment puts the context's content view in place
 * of its placeholder views. The script then goes to the bridge on the miniapp or lightweb channel,
 * and the page receives the show and navigate events for its start page. On failure, only
 * non-mini-app fragments report the error and hide the loading view.
 */
package com.wellebex.miniapp;

import android.view.ViewGroup;

import com.wellebex.gmubase.utils.LogUtils;

class PageLoadCallback implements LMAJSCoreManager.WebDataCallback {
  private final LMAFragment fragment;

  PageLoadCallback(LMAFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResult(int state, String scriptData) {
    if (state == 1) {
      // After the container is emptied, the references to the loading and error views are dropped,
      // so the fragment keeps none of the views just removed.
      if (!fragment.isMiniApp && fragment.getContainer() != null) {
        fragment.getContainer().removeAllViews();
        if (fragment.customErrorView != null) {
          fragment.customErrorView = null;
        }
        if (fragment.customLoadingView != null) {
          fragment.customLoadingView = null;
        }
        if (fragment.errorView != null) {
          fragment.errorView = null;
        }
        if (fragment.loadingView != null) {
          fragment.loadingView = null;
        }
        if (fragment.lmaContext != null && fragment.lmaContext.getView() != null) {
          // -1 by -1 is MATCH_PARENT on both axes, so the content fills the container.
          fragment.getContainer().addView(fragment.lmaContext.getView().getContentView(), new ViewGroup.LayoutParams(-1, -1));
        }
      }
      LogUtils.d("HSLight", "\u4E0B\u8F7D\u8FDC\u7A0Bjs\u6210\u529F");
      // In both branches the channel depends on isMiniApp alone; useLightWeb does not change the
      // call.
      if (fragment.useLightWeb) {
        if (fragment.isMiniApp) {
          fragment.jsBridge.invokeNative(fragment.lmaContext, "miniapp", scriptData);
        } else {
          fragment.jsBridge.invokeNative(fragment.lmaContext, "lightweb", scriptData);
        }
      } else
      if (fragment.isMiniApp) {
        fragment.jsBridge.invokeNative(fragment.lmaContext, "miniapp", scriptData);
      } else {
        fragment.jsBridge.invokeNative(fragment.lmaContext, "lightweb", scriptData);
      }
      // firstLoad is cleared only on success; a failure leaves it unchanged.
      fragment.firstLoad = false;
      if (fragment.isMiniApp && fragment.getGMUInputParam() != null) {
        String pagePath = fragment.getPagePath(fragment.getGMUInputParam().optString("startPage"));
        if (fragment.jsBridge != null) {
          fragment.jsBridge.loadUrl((new StringBuilder()).append("__thread__.triggerEvent('onMiniAppShow',{path:'").append(pagePath).append("',scene:'1000',query:{},shareTicket:'',referrerInfo:{appId:'").append(fragment.lmaKey).append("',extraData:{}}})").toString());
        }
      }
      if (!fragment.isMiniApp && fragment.lifeCycle != null) {
        fragment.lifeCycle.onLoadFinish();
      }
      // The navigate event goes to both kinds of fragment whenever input parameters exist, after
      // the mini-app show event and the load-finish callback.
      if (fragment.getGMUInputParam() != null){
        String pagePath = fragment.getPagePath(fragment.getGMUInputParam().optString("startPage"));

        fragment.jsBridge.loadUrl((new StringBuilder()).append("__thread__.triggerEvent('navigate',{path:'").append(pagePath).append("',pageId:'").append(fragment.lmaContext.getPageDetail().getPageId()).append("'})").toString());
      }
    } else
    if (state == 0) {
      LogUtils.d("HSLight", "\u4E0B\u8F7D\u8FDC\u7A0Bjs\u5931\u8D25");
      if (!fragment.isMiniApp) {
        if (fragment.lifeCycle != null) {
          fragment.lifeCycle.onLoadError();
        }
        if (fragment.getLoadingView() != null) {
          fragment.getLoadingView().setVisibility(8);
        }
        fragment.sendLoadError();
      }
    }
  }
}
