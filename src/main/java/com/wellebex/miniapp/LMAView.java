package com.wellebex.miniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.LightWebView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A mini-app page's view: a WebView showing the app's template page (window.LMA), which renders
 * the patches the JS thread posts for the page. Scripts wait until the template has loaded.
 */
public class LMAView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<String> pendingScripts = new ArrayList<>();
    private LightWebView webView;
    private boolean loaded;

    /** Builds the WebView in the context's Context and becomes the context's view. */
    public void setContext(LMAContext context) {
        Context c = context.getContext() != null ? context.getContext() : HybridCore.getInstance().getContext();
        webView = new LightWebView(c);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100 && !loaded) {
                    loaded = true;
                    for (String script : pendingScripts) view.evaluateJavascript(script, null);
                    pendingScripts.clear();
                }
            }
        });
        context.setView(this);
    }

    public LightWebView getWebView() {
        return webView;
    }

    public View getContentView() {
        return webView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void applyPatch(String patch) {
        executeScript("LMA.applyPatch(" + JSONObject.quote(patch) + ")");
    }

    /** css is style text already escaped for a double-quoted script string, or a stylesheet URL. */
    public void injectStyle(String css) {
        executeScript("LMA.injectStyle(\"" + css + "\")");
    }

    public void handleEvent(LMAJSCoreEvent event) {
        executeScript("LMA.onEvent(" + JSONObject.quote(event.getType()) + "," + JSONObject.quote(event.getData()) + ")");
    }

    /** Runs the script in the page on the main thread, once the template has loaded. */
    public void executeScript(final String script) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) pendingScripts.add(script);
                else if (webView != null) webView.evaluateJavascript(script, null);
            }
        });
    }

    public void destroy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) webView.destroy();
                webView = null;
            }
        });
    }
}
