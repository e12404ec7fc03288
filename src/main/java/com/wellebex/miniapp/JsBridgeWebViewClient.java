/*
 * After each page finishes loading, injects a script that installs window.LightJSBridge and
 * dispatches a deviceready event. The script returns early if the bridge already exists, so its
 * callback table and id counter are not reset for that document. A page calls LightJSBridge.call,
 * which stores the callback under ids hsbcb_1, hsbcb_2 and so on and passes the id to
 * hsbridge.exec. Native code answers through callbackFromNative with that id, and ids with no
 * stored callback are ignored.
 */
package com.wellebex.miniapp;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class JsBridgeWebViewClient extends WebViewClient {
  private final LMAFragment fragment;
  /**
   * The WebView the script goes into; it is used instead of the view passed to onPageFinished.
   */
  private final WebView webView;

  JsBridgeWebViewClient(LMAFragment fragment, WebView webView) {
    super();
    this.fragment = fragment;
    this.webView = webView;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    // evaluateJavascript exists from API 19 on; older versions run the same script through a
    // javascript: URL, which gives no result back.
    if (Build.VERSION.SDK_INT >= 19) {
      // The appended true makes pageShouldBack return the string "true". The null callback
      // discards the script's result.
      webView.evaluateJavascript((new StringBuilder()).append(" ").append("(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"").append(true).append("\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();").toString(), null);
    } else {
      webView.loadUrl((new StringBuilder()).append("javascript:").append(" ").append("(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"").append(true).append("\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();").toString());
    }
  }
}
