/*
 * Shows an H5 page in a LightWebView and lets its script call native plug-ins. onCreateContentView
 * registers the "hsbridge" interface, loads the composed start URL and remembers that URL as
 * mStartUrl. After each page load it injects BRIDGE_SCRIPT, which routes LightJSBridge.call to
 * hsbridge.exec. exec moves each call to the main thread and dispatches it through
 * ClassManager.callPlugin only while the shown page shares the start URL's scheme and authority. A
 * released back key goes back in the page's history, or else to the base class.
 */
package com.wellebex.webgmu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.WellebexJSBridgeCallback;

/**
 * The H5 page container: a LightWebView on the composed start page, with the page's LightJSBridge
 * (the "hsbridge" interface) answering "<module>.<method>" JS API calls. Back goes back in the page's
 * history, then closes the page.
 */
public class WebGMUFragment extends PageBaseFragment {
    /** window.LightJSBridge: call(action, param, callback) and callbackFromNative(callbackId, result). */
    static final String BRIDGE_SCRIPT = "(function(){if(window.LightJSBridge)return;var cbs={},id=1;"
            + "window.LightJSBridge={call:function(a,p,cb){var c='hsbcb_'+(id++);cbs[c]=cb;hsbridge.exec(window.location.href,a,c,JSON.stringify(p))},"
            + "callbackFromNative:function(c,r){var cb=c&&cbs[c];if(cb)cb(r)}};"
            + "var e=document.createEvent('Events');e.initEvent('deviceready',false,false);document.dispatchEvent(e)})();";

    /**
     * Set only by onCreateContentView, so the other methods check it for null in case they run
     * before the view is made.
     */
    protected LightWebView mWebView;
    /**
     * The reference for isTrustedPage; when composeUrl returns null, nothing is loaded and every
     * bridge call is dropped.
     */
    private String mStartUrl;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new LightWebView(getActivity());
        mWebView.addJavascriptInterface(new LightJSBridge(), "hsbridge");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load because each navigation starts a fresh window;
                // the script's own LightJSBridge check keeps a second injection into the same
                // window from replacing its callback table.
                view.evaluateJavascript(BRIDGE_SCRIPT, null);
                // The fragment may be detached by the time a load finishes, and then getActivity()
                // is null.
                if (getActivity() != null) LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LIGHTVIEV_PREVIEW_COMPLETE"));
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one press step back once; key-down returns false
                // and is left to the default handling.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
                onBackButtonClicked(v);
                return true;
            }
        });
        // optString yields "" when the input has no "startPage".
        String url = mWebView.composeUrl(mInputParam.optString("startPage"), mGmuConfig);
        mStartUrl = url;
        if (url != null) mWebView.loadUrl(url);
        return mWebView;
    }

    @Override
    public void onBackButtonClicked(View btn) {
        if (mWebView != null && mWebView.canGoBack()) mWebView.goBack();
        else super.onBackButtonClicked(btn);
    }

    @Override
    public void refreshPage() {
        if (mWebView != null) mWebView.reload();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    private boolean isTrustedPage(String pageUrl) {
        if (mStartUrl == null || pageUrl == null) return false;
        Uri start = Uri.parse(mStartUrl);
        Uri page = Uri.parse(pageUrl);
        return start.getScheme() != null && TextUtils.equals(start.getScheme(), page.getScheme())
                && TextUtils.equals(start.getAuthority(), page.getAuthority());
    }

    /** The "hsbridge" interface: runs the action's plug-in on the main thread, answering through WellebexJSBridgeCallback. */
    public class LightJSBridge {
        @JavascriptInterface
        public void exec(String url, final String action, final String callbackId, final String params) {
            Runnable run = new Runnable() {
                public void run() {
                    // Trust is judged by the URL the WebView shows when the runnable runs.
                    if (mWebView == null || !isTrustedPage(mWebView.getUrl())) return;
                    ClassManager.callPlugin(action, params, new WellebexJSBridgeCallback(mWebView, callbackId));
                }
            };
            // Runs at once when already on the main thread, so the call stays synchronous;
            // otherwise it is queued on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) run.run();
            else new Handler(Looper.getMainLooper()).post(run);
        }
    }
}
