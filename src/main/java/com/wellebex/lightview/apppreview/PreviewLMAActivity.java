/*
 * Shows a preview of a mini app inside a web view. startPage is the mini app's key, and onInitPage
 * relies on setTitleButtonClickListener having already read it from the launch extras. onInitPage
 * runs its load step only once. If the base URL is http or https, it shows the mini app at once.
 * Otherwise it asks the offline update manager to sync the package and waits for offlineReceiver
 * to be told the package changed. loadMiniApp builds a new context and view, sets up the web view
 * and hands the bundle script to the JS bridge for startPage. finish and onDestroy share the same
 * cleanup, and the active flag keeps it from running twice.
 */
package com.wellebex.lightview.apppreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.miniapp.LMAContext;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMAView;

import java.util.Map;

/**
 * 小程序预览Activity
 **/

public class PreviewLMAActivity extends PageBaseActivity {
    /**
     * Context of the mini app that is currently loaded. Each loadMiniApp call replaces it, and it
     * is released before a reload and at teardown.
     */
    LMAContext miniAppContext;
    /**
     * Key of the mini app being previewed, taken from inputParams. It selects the bridge, the
     * page-manager map entry and the package-update extra.
     */
    String startPage = null;
    /**
     * False when a bridge for startPage already exists when the extras are read. In that case
     * onInitPage neither loads nor syncs.
     */
    private boolean useLocalPackage = true;
    /**
     * Cleared after the first load attempt, so later onInitPage calls only register the receiver.
     */
    private boolean pendingInit = true;
    /**
     * Last URL loaded or chosen for the web view. When it is non-empty, parseUrlfromGmu returns it
     * unchanged.
     */
    String url = null;

    /**
     * Inflates the splash layout into the base container. The status bar is set to white with dark
     * text only on API 23 and later.
     */
    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {

        Log.d("hal", "PreviewLMASplashActivity,start!");
        View.inflate(context, R.layout.hlpv_miniapp_splash, viewGroup);
        setImmersiveMode(false);
        if (Build.VERSION.SDK_INT >= 23) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }
    }

    /**
     * Registers offlineReceiver on every call, then makes the single first load attempt.
     */
    @Override
    protected void onInitPage() {
        //注册离线包更新广播
        IntentFilter offlinefilter = new IntentFilter();
        offlinefilter.addAction("OFFLINE_PACK_UPDATE");
        offlinefilter.addAction("debugRefresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                offlineReceiver, offlinefilter);


        //避免onInitPage 多次触发
        if (useLocalPackage && pendingInit) {
            String url = LMAJSCoreManager.getInstance().getBaseUrl(startPage);
            // Only http and https count as remote. Any other base URL, such as a file path, goes
            // through the offline package sync, and the mini app appears only after a broadcast
            // reports 1 for the key.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                LMAJSCoreManager.getInstance().loadBridge(startPage);
                loadMiniApp();
            } else {
                if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                    // When there is no offline update manager, nothing is loaded here and
                    // pendingInit is still cleared.
                    GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this, startPage + ".vhost.light.com");
                }
            }
            pendingInit = false;
        }
    }

    /**
     * Reads the GMU config and its inputParams from the launch extras, then takes startPage from
     * them. useLocalPackage depends on whether a bridge already exists for startPage, and XUI mode
     * is entered for that key. With no extras, none of this state changes.
     */
    @Override
    protected void setTitleButtonClickListener() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("bundle_key_gmu_config")) {
                mGmuConfig = bundle
                        .getParcelable("bundle_key_gmu_config");
                if (mGmuConfig != null) {
                    mInputParam = mGmuConfig.getByKey("inputParams");
                }
            }
            startPage = mInputParam.optString("startPage");
            if (LMAJSCoreManager.getInstance().getBridge(startPage) != null) {
                useLocalPackage = false;
            } else {
                useLocalPackage = true;
            }
            HybridCore.getInstance().enterXUIMode(startPage);
        }
    }

    /**
     * Marks every new intent as coming from a notification before the base class handles it,
     * creating the extras bundle if the intent has none.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isFromNotifacation", true);
        intent.putExtras(bundle);
        super.onNewIntent(intent);
    }

    /**
     * Builds a new context and view on each call, which is why offlineReceiver can call it again
     * to reload the preview.
     */
    final void loadMiniApp() {
        miniAppContext = new LMAContext();
        miniAppContext.setMiniAppKey(startPage);
        miniAppContext.bindPage(this, null);
        LMAView lmaView = new LMAView();
        lmaView.setContext(miniAppContext);
        // The webView field now refers to this view's web view, which loadUrl, the key listener
        // and the app-state callbacks all use.
        webView = lmaView.getWebView();

        // Because url is set here, parseUrlfromGmu below returns this template URL whenever it is
        // non-empty. An empty template makes it compose a URL from inputParams instead.
        url = LMAJSCoreManager.getInstance().getTemplateUrl(startPage);
        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setUrl(url);
        pageDetail.setPath("/index");
        miniAppContext.setPageDetail(pageDetail);


        // Clears everything in the content container and adds the mini-app view to fill it. This
        // is skipped when there is no content container.
        if (mLayout.getContent() != null) {
            mLayout.getContent().removeAllViews();
            mLayout.getContent().addView(lmaView.getContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // 添加js接口
        webView.addJavascriptInterface(this, "callnativemethod");


        if (!TextUtils.isEmpty(parseUrlfromGmu())) {
            loadUrl(url);
        }

        // Registers background and foreground callbacks under this activity's hash code.
        registerAppStateListener();

        // Cookies are accepted. On API 21 and later, third-party cookies are accepted as well and
        // mixed HTTP content inside HTTPS pages is blocked.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Consumes only the release of BACK. Pressing BACK and every other key return false, so
        // the web view still receives them.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if ((i == KeyEvent.KEYCODE_BACK) && (KeyEvent.ACTION_UP == keyEvent.getAction())) { // 松开的如果是BACK键
                    // With no header, the release is still consumed but nothing is called.
                    if (getHeader() != null) onBackButtonClicked(getHeader().getBackBtn());
                    return true;
                }
                return false;
            }
        });
        // Always true here, because the path was set to /index just above. This branch first tells
        // the bridge where the bundle lives, then runs the bundle code.
        if ("/index".equals(miniAppContext.getPageDetail().getPath())) {
                if (LMAJSCoreManager.getInstance().getBaseUrl(startPage).startsWith("http://")
                        || LMAJSCoreManager.getInstance().getBaseUrl(startPage).startsWith("https://")) {
                    // Remote case: bundleUrl is set to the remote address, then the page is
                    // downloaded asynchronously. Its script runs only when the callback reports
                    // errorCode 1; any other code leaves the bridge without it.
                    String bundleUrl = "__base__.bundleUrl='" + LMAJSCoreManager.getInstance().getBundleUrl(startPage) + "'";
                    LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl(bundleUrl);
                    LMAJSCoreManager.getInstance().downloadPage(startPage, new LMAJSCoreManager.WebDataCallback() {
                        @Override
                        public void onResult(int errorCode, String data) {
                            if (errorCode == 1) {
                                // In debug mode the script goes through LightDebug.importScript
                                // instead of being run directly.
                                if (LMAJSCoreManager.getInstance().isDebugMode()) {
                                    LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl("LightDebug.importScript," + data);
                                } else {
                                    LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl(data);
                                }
                            }
                        }
                    });
                } else {
                    String bundleUrl = "__base__.bundleUrl='file://" + LMAJSCoreManager.getInstance().getBundleUrl(startPage) + "'";
                    LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl(bundleUrl);
                    String script = LMAJSCoreManager.getInstance().getBundleScript(miniAppContext.getMiniAppKey());
                    if (LMAJSCoreManager.getInstance().isDebugMode()) {
                        LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl("LightDebug.importScript," + script);
                    } else {
                        LMAJSCoreManager.getInstance().getBridge(startPage).loadUrl(script);
                    }
                }
        }
    }

    /**
     * Returns the cached url when it is non-empty. Otherwise composes a URL from startPage in
     * inputParams and the GMU config, and caches the result if it is not null. Returns null when
     * there are no inputParams or composing fails.
     */
    public String parseUrlfromGmu() {
        if (!TextUtils.isEmpty(url))
            return url;

        if (mInputParam == null)
            return null;

        String startPage = mInputParam.optString("startPage");
        String replacedUrl = webView.composeUrl(startPage, mGmuConfig);
        if (replacedUrl == null)
            return null;
        url = replacedUrl;

        return url;
    }

    /**
     * Ignores a null or empty URL. Otherwise it records the URL first, so that reloadCurrentPage
     * reloads the same address.
     */
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url))
            return;

        this.url = url;
        webView.loadUrl(this.url);
    }

    @Override
    public String getPageId() {
        return null;
    }

    /**
     * Re-enters XUI mode for the loaded mini app. This is skipped until loadMiniApp has created a
     * context.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != miniAppContext) {
            HybridCore.getInstance().enterXUIMode(miniAppContext.getMiniAppKey());
        }
    }

    /**
     * Leaves XUI mode on every pause, paired with onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        HybridCore.getInstance().exitXUIMode();
    }

    /**
     * Clears active first, so onDestroy skips the same work. It then unregisters the receiver,
     * releases the context and the bridge, and removes startPage's page manager from the shared
     * map before clearing its pages.
     */
    @Override
    public void finish() {
        super.finish();
        active = false;
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        if (miniAppContext != null)
            miniAppContext.release();
        if (LMAJSCoreManager.getInstance().getBridge(startPage) != null)
            LMAJSCoreManager.getInstance().getBridge(startPage).release();
        XUIPageManager planetXPageManager = HybridCore.getInstance().getMiniAppPageManagers().remove(startPage);
        if (planetXPageManager != null)
            planetXPageManager.clearAllPages();
    }

    /**
     * Runs the same cleanup as finish, but only when finish did not run, for example when the
     * activity is destroyed without finish being called.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish() 已经做过清理时不再重复
        if (active) {
            if (miniAppContext != null)
                miniAppContext.release();
            if (offlineReceiver != null) {
                LocalBroadcastManager.getInstance(this)
                        .unregisterReceiver(offlineReceiver);
                offlineReceiver = null;
            }
            if (LMAJSCoreManager.getInstance().getBridge(startPage) != null)
                LMAJSCoreManager.getInstance().getBridge(startPage).release();
            XUIPageManager planetXPageManager = HybridCore.getInstance().getMiniAppPageManagers().remove(startPage);
            if (planetXPageManager != null)
                planetXPageManager.clearAllPages();
        }
    }

    @Override
    public Object onMessage(String action, Object obj) {
        return null;
    }

    /**
     * Null until the first loadMiniApp call.
     */
    LightWebView webView;

    //注册离线包更新广播
    public BroadcastReceiver offlineReceiver = new BroadcastReceiver() {

        // OFFLINE_PACK_UPDATE reloads only when the int extra for startPage's host key is 1; a
        // missing extra reads as 0 and is ignored. debugRefresh always reloads. A reload releases
        // the old context, reloads the bridge and reruns loadMiniApp.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
                //判断小程序包是否有更新
                int result = intent.getIntExtra(startPage + ".vhost.light.com", 0);
                if (result == 1) {
                    if (miniAppContext != null)
                        miniAppContext.release();
                    LMAJSCoreManager.getInstance().loadBridge(startPage);
                    loadMiniApp();
                }
            } else if ("debugRefresh".equals(intent.getAction())) {
                if (miniAppContext != null)
                    miniAppContext.release();
                LMAJSCoreManager.getInstance().loadBridge(startPage);
                loadMiniApp();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * True until finish runs. onDestroy checks it so finish's cleanup is not repeated.
     */
    private boolean active = true;

    /**
     * On going to the background, records the time and notifies the page. On return, passes the
     * elapsed milliseconds: background at 10000 and foreground at 13500 gives 3500. Both scripts
     * are wrapped in try/catch, and they run only when webView exists and isActivated returns
     * true.
     */
    private void registerAppStateListener() {
        setAPPStateListener(this.hashCode(), new IAPPStateListener() {

            @Override
            public void onAPPEnterBackground() {
                backgroundTime = System.currentTimeMillis();
                if (webView != null && webView.isActivated())
                    webView.loadUrl("javascript:try{LightJSBridge.AppDidEnterBackground();}catch(e){}");
            }

            @Override
            public void onEnterForeground() {
                if (webView != null && webView.isActivated())
                    webView.loadUrl("javascript:try{ LightJSBridge.AppWillEnterForeground("
                            + (System.currentTimeMillis() - backgroundTime) + ");}catch(e){}");
            }
        });
    }

    private TextView titleView;
    /**
     * Millisecond timestamp of the last move to the background. It stays 0 until the first one.
     */
    long backgroundTime = 0;

    @Override
    public void onLeft1ButtonClicked(View btn) {

    }

    @Override
    public void onLeft2ButtonClicked(View btn) {

    }

    @Override
    public void onRight1ButtonClicked(View btn) {

    }

    @Override
    public void onRight2ButtonClicked(View btn) {

    }

    /**
     * Left empty. The web view's key listener routes BACK releases here.
     */
    @Override
    public void onBackButtonClicked(View btn) {

    }

    /**
     * Fixed answers to the page interface: cached, a page, not preloaded, animated. The matching
     * setters ignore their arguments.
     */
    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public void setCached(boolean isCached) {

    }

    @Override
    public void setIsPage(boolean b) {

    }

    @Override
    public boolean isPage() {
        return true;
    }

    @Override
    public boolean isPreLoad() {
        return false;
    }

    @Override
    public void setPreLoad(boolean b) {

    }

    @Override
    public void setPageId(String id) {

    }

    @Override
    public boolean isEnableAnimation() {
        return true;
    }

    @Override
    public Map<String, String> outputParams() {
        return null;
    }

    @Override
    public void refreshPage() {

    }

    @Override
    public void close() {

    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {

    }

    /**
     * Returns this activity itself as the fragment activity.
     */
    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    @JavascriptInterface
    public void handleBackButtonEvent(String event) {

    }

    /**
     * JavascriptInterface methods are called on a background thread, so the reload is posted to
     * the web view's thread. It reloads the last recorded url.
     */
    @JavascriptInterface
    public void reloadCurrentPage() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }
}
