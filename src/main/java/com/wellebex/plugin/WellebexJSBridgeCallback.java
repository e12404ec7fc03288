package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.miniapp.HSJSBridgeCallback;

/**
 * Answers one JS API call of a web page: the result {info, data} goes to the page's
 * LightJSBridge.callbackFromNative with the call's callback id (error_code "0" is success).
 */
public class WellebexJSBridgeCallback extends HSJSBridgeCallback {
    private final WebView mWebView;

    public WellebexJSBridgeCallback(WebView webView, String callbackId) {
        super(callbackId, null, null);
        mWebView = webView;
    }

    public WebView getmWebView() {
        return mWebView;
    }

    @Override
    protected void deliver(final String script) {
        Runnable run = new Runnable() {
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }
}
