/*
 * Builds a full-screen white error page, with a centered title bar under the status bar and a
 * WebView filling the rest. The WebView runs with JavaScript and DOM storage enabled. After each
 * finished page load, it injects a script that installs a small window.LightJSBridge if the page
 * has none yet. getStatusBarHeight caches the system status bar height in a field. init uses that
 * height for the title's top margin and for the WebView's offset.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LMAErrorView extends RelativeLayout {
    private TextView titleView;
    WebView webView;

    private Context context;
    /**
     * Zero until getStatusBarHeight first finds a nonzero system value.
     */
    private int statusBarHeight;

    public LMAErrorView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    public void init(Context context) {
        // The view sets its own MATCH_PARENT params, so a parent that adds it without params still
        // sizes it to fill.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        setBackgroundColor(Color.parseColor("#FFFFFF"));
        float density = getResources().getDisplayMetrics().density;

        titleView = new TextView(context);
        titleView.setMaxEms(1);
        titleView.setTextSize(20);
        titleView.setTextColor(Color.parseColor("#000000"));
        titleView.setGravity(Gravity.CENTER);
        // Must run before the params below, which use this height as the top margin of both
        // children.
        statusBarHeight = getStatusBarHeight();

        // 47 dp in pixels: at density 3.0 that is 141 pixels.
        int titleBarHeight = (int) (47 * density);

        LayoutParams title_params = new LayoutParams(LayoutParams.MATCH_PARENT, titleBarHeight);
        title_params.setMargins(0, statusBarHeight, 0, 0);
        titleView.setLayoutParams(title_params);
        addView(titleView);

        webView = new WebView(context);

        LayoutParams lpt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // With a 72-pixel status bar and a 141-pixel title, the WebView's top margin is 213
        // pixels, so it never overlaps the title.
        lpt.setMargins(0, statusBarHeight + titleBarHeight, 0, 0);

        webView.setLayoutParams(lpt);
        addView(webView);
        titleView.setText("加载错误");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // evaluateJavascript exists only from API 19; older versions run the same script
                // as a javascript: URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    // The script returns early when LightJSBridge already exists, so a repeated
                    // page-finished event does not reinstall it. call stores the callback under
                    // rising ids hsbcb_1, hsbcb_2 and so on. It then passes the page URL, action,
                    // id and JSON-encoded param to hsbridge.exec. callbackFromNative runs the
                    // callback stored for that id and ignores unknown ids. pageShouldBack always
                    // answers "true". The refresh and reload helpers forward to
                    // window.callnativemethod inside try/catch, so a missing object only logs.
                    // Finally a deviceready event is dispatched.
                    webView.evaluateJavascript(
                            " (function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge" +
                                    ",has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load" +
                                    " hsbridge" +
                                    ".js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative," +
                                    "pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor," +
                                    "switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var" +
                                    " callbacks={};var uniqueId=1;function call(action,param,callback){var " +
                                    "callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge" +
                                    ".exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative" +
                                    "(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if" +
                                    "(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}" +
                                    "function setPulldownRefreshBGColor(color){try{window.callnativemethod" +
                                    ".setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function " +
                                    "switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)" +
                                    "}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod" +
                                    ".reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent" +
                                    "(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\"," +
                                    "false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();"
                            , null);
                } else {
                    // Same script as the branch above; both copies must be edited together to keep
                    // old and new API levels alike.
                    webView.loadUrl("javascript:" +
                            " (function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge" +
                            ",has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load" +
                            " hsbridge" +
                            ".js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative," +
                            "pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor," +
                            "switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var" +
                            " callbacks={};var uniqueId=1;function call(action,param,callback){var " +
                            "callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge" +
                            ".exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative" +
                            "(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if" +
                            "(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}" +
                            "function setPulldownRefreshBGColor(color){try{window.callnativemethod" +
                            ".setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function " +
                            "switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)" +
                            "}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod" +
                            ".reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent" +
                            "(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\"," +
                            "false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();");
                }
            }
        });

    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getTitleView() {
        return titleView;
    }
    /**
     * getIdentifier returns 0 when the platform has no status_bar_height dimension, leaving the
     * height 0 so the title sits at the very top. A nonzero result is cached, while zero is looked
     * up again on the next call.
     */
    private int getStatusBarHeight() {

        if (statusBarHeight <= 0) {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            statusBarHeight = result;
        }
        return statusBarHeight;
    }

}
