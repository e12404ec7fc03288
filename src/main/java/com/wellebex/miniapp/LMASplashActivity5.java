/*
 * Hosts one mini app inside a tabbed page: it shows a loading splash, reads the app's
 * manifest.json, builds a bottom tab bar from its config.tabBar section, and opens the selected
 * tab's page through GmuManager into the content container. onInitPage registers local broadcast
 * receivers. It then either starts loading at once or, when the start page names an offline widget
 * host, asks for an offline pack sync, and the later OFFLINE_PACK_UPDATE broadcast starts loading.
 * applyManifestConfig creates the tab buttons and checks tab 0. The tab bar, with this activity as
 * its listener, then reaches beforeTabChange, which opens the page and either hides the splash or
 * shows an error page whose reload button rebuilds everything.
 */
package com.wellebex.miniapp;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the tab bar callback so tab selection is routed to beforeTabChange, and the mini app
 * page interfaces so other code can reach the nav bar, the menu, the tab switching and the mini
 * app key.
 */
public class LMASplashActivity5 extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    /**
     * Tag that onActivityResult uses to find the fragment that should receive activity results
     * before the base class handles them.
     */
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    /**
     * Static, so the value last passed to setTabBarCallback by any instance of this activity
     * replaces the previous one for all instances.
     */
    private static FragmentGroup.ITabBarCallback tabBarCallback;
    LMANavBarContorlView navBarControlView;
    LMALoadingView loadingView;
    LMAErrorView errorView;
    ILMAMenuView menuView;
    private ImageView navBarBackIcon;
    private RelativeLayout leftNavContainer;
    private RelativeLayout rightNavContainer;
    private LMANavBarLayout navigationBar;
    private TextView navBarTitle;
    TabBarGroup tabBarGroup;
    private int loadedTab;
    /**
     * Holds at most one receiver at a time: beforeTabChange unregisters the previous one before
     * creating a new one, and unregisterTabBarClickReceiver nulls the field.
     */
    public BroadcastReceiver tabBarClickReceiver;
    private String lastUrl;
    private String lastTitle;
    ILMAJSBridge jsBridge;
    /**
     * One entry per tab, at the same index as the matching button in the tab bar.
     * applyManifestConfig fills each entry with the keys page, icon, iconSelected and
     * bundle_key_need_cache. The array stays null until a manifest has been applied.
     */
    JSONObject[] tabConfigs = null;
    private Object[] tabPages = null;
    private String pendingPage = null;
    /**
     * Number of tabs from the manifest; zero until applyManifestConfig runs, so every loop over
     * tabs is empty before then.
     */
    int tabCount = 0;
    /**
     * Starting colours only; applyManifestConfig replaces both with the manifest's color and
     * selectedColor values, or with its fallbacks.
     */
    private int selectedTabColor = -8158333;
    private int tabColor = -1564897;
    /**
     * Created while the activity is being constructed, so it posts to the main thread; it is used
     * for the delayed splash removal and for the timed re-enabling of the tab buttons.
     */
    private Handler mainHandler = new Handler();
    /**
     * -1 means no tab is waiting. beforeTabChange sets it when openGmu returns -12, and onMessage
     * applies the tab styles for that tab on onLoginSuccess and resets it.
     */
    private int pendingLoginTab = -1;
    /**
     * Only the value "custom" changes behaviour: onConfigurationChanged then turns immersive mode
     * on in portrait.
     */
    private String navBarStyle = "default";
    private int statusBarStyle = 0xFFFFFFFF;
    /**
     * Set by applyOrientation for the first tab and never reset to false; when true,
     * beforeTabChange waits 800 ms before hiding the splash.
     */
    private boolean landscape = false;
    /**
     * Taken from the intent extra lma_key; it is the key used for every LMAJSCoreManager and
     * HybridCore lookup in this class, and stays null if the intent has no extras.
     */
    String miniAppKey = null;
    /**
     * The part of the start page before ".vhost.light.com", or null when that host is absent; when
     * set, loading waits for an offline pack update instead of starting in onInitPage.
     */
    String offlineWidgetId = null;
    private boolean hasCachedApp = true;
    /**
     * Guards the one-time binder registration and the first manifest load in onInitPage, so a
     * repeated onInitPage call does not load twice.
     */
    private boolean firstInit = true;
    /**
     * True until finish() runs its cleanup. onDestroy repeats the same cleanup only while it is
     * still true, so the receivers and the bridge are released once whichever path runs first.
     */
    private boolean finished = true;
    /**
     * Registered in onInitPage for OFFLINE_PACK_UPDATE and debugRefresh. The first loadManifest
     * call unregisters it and nulls this field, so it can start loading at most once.
     */
    public MyOfflineBroadcastReceiver offlineReceiver = new MyOfflineBroadcastReceiver();
    /**
     * Handles RELOAD_MINIAPP, which the error page's reload button sends through
     * ReloadMiniappInterface.
     */
    public BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeErrorView();
            // applyManifestConfig appends new buttons to the tab bar, so the old ones must go
            // first or each reload would double the tabs.
            tabBarGroup.removeAllViews();
            jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
            loadManifest(getIntent().getExtras());
        }
    };


    @Override
    public void pageIn() {

    }

    @Override
    public void pageOut() {
        // Plays the exit animation while the page below holds still.
        overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation IDs turn off the default enter transition for this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup rootContainer) {
        // Inflates the bottom bar layout into the base layout's footer; getTabBarGroup later finds
        // the tab bar inside it by ID.
        View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter());
        navigationBar = new LMANavBarLayout(context);
        navBarTitle = navigationBar.getTitleView();
        navBarBackIcon = navigationBar.getBackIconView();
        navBarBackIcon.setVisibility(View.GONE);
        // The base header is hidden and the mini app nav bar is installed as the custom header, so
        // navBarTitle and navBarBackIcon belong to that nav bar.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(navigationBar);
        navBarControlView = new LMANavBarContorlView(context);
        leftNavContainer = navBarControlView.getLeftContainer();
        rightNavContainer = navBarControlView.getRightContainer();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        float scale = getResources().getDisplayMetrics().density;
        // Top margin is the status bar height plus 12 dp. For example, at density 3 with a 72 px
        // status bar it is 72 + 36 = 108 px; onConfigurationChanged recomputes this after
        // rotation.
        rlp.setMargins(0, getBaseLayout().getStatusBarHeight() + (int) (12 * scale), (int) (0 * scale), 0);
        setImmersiveMode(false);
        // The status bar colour and dark text are set only on API 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            setStausBarColor(0xffffffff);
            setStausBarTextColor(Color.BLACK);
        }
        loadingView = new LMALoadingView(this);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The loading view is added before the nav control view, so the control view sits above
        // the splash in drawing order and stays clickable while the splash shows.
        getBaseLayout().addView(loadingView, rllp);
        getBaseLayout().addView(navBarControlView, rlp);
    }

    @Override
    protected void setTitleButtonClickListener() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // This is the only place miniAppKey is assigned; hasCachedApp becomes false when a
            // bridge for this key is already loaded.
            miniAppKey = extra.getString("lma_key");
            if (LMAJSCoreManager.getInstance().getBridge(miniAppKey) != null) {
                hasCachedApp = false;
            } else {
                hasCachedApp = true;
            }
            HybridCore.getInstance().enterXUIMode(miniAppKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The extras always carry isFromNotifacation=true before the base class sees the new
        // intent; an empty bundle is created when the intent has none.
        Bundle b = intent.getExtras();
        if (b == null) b = new Bundle();
        b.putBoolean("isFromNotifacation", true);
        intent.putExtras(b);
        super.onNewIntent(intent);
    }

    @Override
    protected void onInitPage() {
        // The splash animation runs until hideSplash stops it after the first tab opens, or until
        // showErrorView replaces it.
        loadingView.start();
        tabBarGroup = getTabBarGroup();
        tabBarGroup.setOnCheckedChangeListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OFFLINE_PACK_UPDATE");
        intentFilter.addAction("debugRefresh");
        // Both receivers are local broadcasts inside this process; they are unregistered in
        // loadManifest, finish() or onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("RELOAD_MINIAPP");
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, intentFilter1);
        String startPage;
        int serverPort;
        // The start page is recorded on the mini app entry. When it contains ".vhost.light.com",
        // the text before it becomes the offline widget ID. For example,
        // "abc.vhost.light.com/index.html" gives index 3 and the ID "abc".
        if (mInputParam != null) {
            startPage = mInputParam.optString("startPage");
            HybridCore.getInstance().getMiniAppList().get(miniAppKey).url = startPage;
            serverPort = startPage.indexOf(".vhost.light.com");
            if (serverPort > -1) {
                offlineWidgetId = startPage.substring(0, serverPort);
                HybridCore.getInstance().getMiniAppList().get(miniAppKey).offlineWidgetId = offlineWidgetId;
            }
        }
        // The left nav area closes the mini app and the right one opens the menu; the back key
        // does nothing in this class.
        leftNavContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightNavContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        // The back icon shows only when the page manager holds more than one page.
        if (HybridCore.getInstance().getPageManager().getPageCount() > 1) {
            navBarBackIcon.setVisibility(View.VISIBLE);
        } else {
            navBarBackIcon.setVisibility(View.GONE);
        }
        if (firstInit) {
            // Bundles sent to this activity's simple class name are routed by their tag. For
            // "onJSON", the result goes to the callback registered under callback_id, if one is
            // still present. For "onMessage", the key and result go to LMAJSCoreManager.onMessage.
            LMAJSCoreManager.getInstance().registerBind(this.getClass().getSimpleName(), new ILMABindRemparVoInter() {
                @Override
                public void onBind(Bundle bundle) {
                    String tag = bundle.getString("tag");
                    if ("onJSON".equals(tag)) {
                        ILMACallBack callBack = LMAJSCoreManager.getInstance().getCallBacks(bundle.getString("callback_id"));
                        if (callBack != null) {
                            callBack.onJSON(bundle.getString("result"));
                        }
                    } else if ("onMessage".equals(tag)) {
                        LMAJSCoreManager.getInstance().onMessage(bundle.getString("key"), bundle.getString("result"));
                    }
                }
            });

            // With no offline widget, loading starts now. Otherwise a pack sync is requested only
            // when an offline update manager exists and the ID contains neither '/' nor '#';
            // MyOfflineBroadcastReceiver then loads the manifest when the update broadcast
            // arrives.
            if (TextUtils.isEmpty(offlineWidgetId)) {
                jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                final Bundle extra = getIntent().getExtras();
                loadManifest(extra);
            } else {
                if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                    if (!offlineWidgetId.contains("/") && !offlineWidgetId.contains("#")) {
                        String wdgtid = offlineWidgetId + ".vhost.light.com";
                        GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this, wdgtid);
                    }
                }
            }
            firstInit = false;
        }
    }


    /**
     * Reads manifest.json from the mini app's base URL and passes its text to applyManifestConfig.
     * The offline receiver is dropped first, so a later pack update cannot trigger a second load;
     * reloads go through reloadReceiver instead.
     */
    private void loadManifest(final Bundle extra) {
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        String url = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (!url.endsWith("/")) {
                url += "/manifest.json";
            } else {
                url += "manifest.json";
            }
            LMAJSCoreManager.getInstance().fetchText(url, new ILMACallBack() {
                @Override
                public void onJSON(String json) {
                    applyManifestConfig(json);
                }
            });
        } else {
            // Any other base is treated as a storage path and read synchronously;
            // applyManifestConfig turns an unreadable or malformed result into the error view.
            String result = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), url + "/manifest.json");
            applyManifestConfig(result);
        }
    }

    /**
     * Does nothing when no error view is shown. Otherwise the WebView is destroyed after leaving
     * the layout, so it is not reused.
     */
    final void removeErrorView() {
        if (errorView != null) {
            getBaseLayout().removeView(errorView);
            errorView.getWebView().clearHistory();
            errorView.getWebView().destroy();
            errorView = null;
        }
    }

    /**
     * Replaces any current error view with a WebView page whose reload button leads back to
     * reloadReceiver. The page comes from miniapperror.html under QII_LOCAL_PATH when that file
     * exists, and from a built-in page otherwise.
     */
    final void showErrorView() {
        removeErrorView();
        errorView = new LMAErrorView(this);
        WebView wv = errorView.getWebView();
        // The reload object is exposed to the page under the name callnativemethod, which the
        // injected LightJSBridge.reloadCurrentPage calls.
        wv.addJavascriptInterface(new ReloadMiniappInterface(), "callnativemethod");
        String html;
        File file = new File(AppConfig.QII_LOCAL_PATH + "miniapperror.html");
        if (file.exists()) {
            html = GmuUtils.getString(AppConfig.QII_LOCAL_PATH + "miniapperror.html");
        } else {
            html = "<!DOCTYPE html><html lang=\"en\"><head>    <meta charset=\"UTF-8\">    <meta name=\"viewport\" content=\"user-scalable=no\">    <title>error</title>    <style type=\"text/css\">        * {            margin: 0;            padding: 0;            text-align: center;        }                .error-image {            width: 40.6%;            margin-top: 45%;        }                .error-title {            font-family: PingFangSC-Medium;            color: #000000;            font-size: 3.75em;            letter-spacing: 0.79px;            margin-top: 5%;        }                .error-message {            font-family: PingFangSC-Regular;            color: #999999;            font-size: 2.75em;            letter-spacing: 0;            margin-top: 5%;        }                .reload-button {            width: 35.6%;            color: #ffffff;            font-size: 2.75em;            margin-top: 8%;            margin-bottom: 8%;            padding: 25px 0;            border-radius: 60px;            background-color: #3880ff;        }    </style></head><body>    <img class=\"error-image\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVgAAAD+CAYAAAB/Xh0HAAAAAXNSR0IArs4c6QAAPztJREFUeAHtfQl4XFd197kz2ldb+2LLkrzvduIktpMAWUkpDRBaUmihZSmlpeVr6UJfy+v2pe8B3d5rga8pvJJCoAQetCwvQOzEZPGSxMSWHSd2bGvxIlmbJUuypJFm5r7f78p3dOdqZjSr5s7M/3zf6J577rln+d3Rb879n/+ilCRBQBAQBASBlCCgpaRVaVQQEARyHgFd110AgR8NaTYcIKiXzzrhrqerHGOeSbRvx00q0QnJ/YKAIJA+BEiqnb0DPusINE1db2+qL7OWWfOdvf3ndV21W8uckHcXuJpaa2v7EhkLf10kCQKCgCCQFASw6vMvaEg3VrELinOhQAg2F56yzFEQSCMC+pyYII0jSF/XeenrWnoWBASBbESAq1iKCoyjUlzRhpW/zs2fsk49YXlnsrHEHPDbIEkQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUHAiQhkXcgYJ4IcaUyd/RP1yj/1q2Hr6Fp/e1PN42Gv37iwaDuLNZDM61GM2VHjTdbco5h3uK7C4pFAm+H6kvKlQyAb/cEuHXpJ6Mntm1qBkC5/F7apuVAcixLsou2E7SAFF6IYs6PGmywIoph3uK7C4pFAm+H6kvKlQ0AiGiwd1tKTICAI5BgCQrA59sBluoKAILB0CIiIYOmwDtmTu9DV7/P4/z7kRRRqSrsU7pq1fLF2rHVTnY9mzE4ab7LwiGbe4foKh0cibYbrS8oFAUFAEBAEBIGMR+D/A9f9vz+rifYOAAAAAElFTkSuQmCC\"/>    <p class=\"error-title\">\u6570\u636e\u52a0\u8f7d\u5931\u8d25</p>    <p class=\"error-message\">\u7f51\u7edc\u6216\u670d\u52a1\u5668\u52a0\u8f7d\u8d85\u65f6</p>    <button class=\"reload-button\" onclick=\"ref()\">\u91cd\u65b0\u52a0\u8f7d</button>    <script type=\"text/javascript\">        function ref() {            LightJSBridge.reloadCurrentPage()        }    </script></body></html>";
        }
        // inject the bridge script right before the closing html tag
        if (html != null && html.length() > 0) {
            // The injected script defines window.LightJSBridge, unless one is already present, and
            // fires a deviceready event. Its reloadCurrentPage, which the built-in button's ref()
            // calls, forwards to callnativemethod. The page must contain a closing html tag,
            // because the split point comes from lastIndexOf.
            int injectPos = html.length();
            int startTag = html.lastIndexOf("</html>");
            html = html.substring(0, startTag) + "<script>(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();</script>" + html.substring(startTag, injectPos);
        }
        if (file.exists()) {
            // A base URL under QII_LOCAL_PATH lets relative resources in the local error page
            // resolve from that directory. The built-in page is self-contained, so it is loaded
            // below with no base URL.
            wv.loadDataWithBaseURL("file://" + AppConfig.QII_LOCAL_PATH + "lightweberror.html", html, "text/html", "charset=UTF-8", null);
        } else {
            wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        // When the splash is still present, it starts fading out. The error view is inserted below
        // the last two children, the loading view and nav control view added last in
        // onSetContentView. For example, with 5 children it goes in at index 3, so the fading
        // splash and the nav buttons stay on top.
        if (loadingView != null) {
            hideSplash();
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            getBaseLayout().addView(errorView, getBaseLayout().getChildCount() - 2 > 0 ? getBaseLayout().getChildCount() - 2 : getBaseLayout().getChildCount() - 1, rllp);
        } else {
            // With no splash, the error view goes below only the last child, the nav control view,
            // or at index 0 when there is at most one child.
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            getBaseLayout().addView(errorView, getBaseLayout().getChildCount() - 1 > 0 ? getBaseLayout().getChildCount() - 1 : 0, rllp);
        }
    }

    /**
     * Parses the manifest, stores its config, reads tab bar colours and the tab list, and creates
     * one button and one tabConfigs entry per tab. It then checks tab 0. Any exception, such as
     * malformed JSON or a failing put, ends in showErrorView.
     */
    private void applyManifestConfig(String result) {
        String url = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        try {
            JSONObject json = new JSONObject(result);
            JSONObject config = json.optJSONObject("config");
            JSONObject tabBar = null;
            if (config != null) {
                tabBar = config.optJSONObject("tabBar");
                LMAManifestConfig.setConfig(miniAppKey, config);
            }
            if (tabBar == null) {
                tabBar = new JSONObject();
            }
            // Each colour must start with '#', or its default is used. If parsing still fails, a
            // fixed fallback is used. For example, "red" becomes "#000000", while "#zz" passes the
            // check but parseColor throws, so 0xFF000000 is used.
            String tabColorStr = tabBar.optString("color", "#000000");
            if (TextUtils.isEmpty(tabColorStr) || tabColorStr.charAt(0) != '#') {
                tabColorStr = "#000000";
            }
            try {
                tabColor = Color.parseColor(tabColorStr);
            } catch (Exception ex) {
                LogUtils.e("LMAGMU", ex.getMessage());
                tabColor = 0xFF000000;
            }
            tabColorStr = tabBar.optString("selectedColor", "#3880ff");
            if (TextUtils.isEmpty(tabColorStr) || tabColorStr.charAt(0) != '#') {
                tabColorStr = "#3880ff";
            }
            try {
                selectedTabColor = Color.parseColor(tabColorStr);
            } catch (Exception ex) {
                LogUtils.e("LMAGMU", ex.getMessage());
                selectedTabColor = 0xFF3880FF;
            }
            tabColorStr = tabBar.optString("backgroundColor", "#ffffff");
            if (TextUtils.isEmpty(tabColorStr) || tabColorStr.charAt(0) != '#') {
                tabColorStr = "#ffffff";
            }
            try {
                int color = Color.parseColor(tabColorStr);
                tabBarGroup.setBackgroundColor(color);
            } catch (Exception ex) {
                LogUtils.e("LMAGMU", ex.getMessage());
                tabBarGroup.setBackgroundColor(0xFFFFFFFF);
            }
            JSONArray tabList = tabBar.optJSONArray("list");
            // A missing or empty list becomes a single "/index" tab, so tabCount is at least 1 and
            // the width division below cannot divide by zero.
            if (tabList == null || tabList.length() == 0) {
                tabList = new JSONArray();
                JSONObject index = new JSONObject();
                index.put("pagePath", "/index");
                tabList.put(index);
            }
            if (tabList.length() == 1) {
                // A single tab hides the whole footer, so no tab bar is visible.
                mLayout.getFooter().setVisibility(View.GONE);
            }
            tabCount = tabList.length();
            // Each button gets an equal share of the screen width; for example, 1080 px across 4
            // tabs gives 270 px each.
            int width = getResources().getDisplayMetrics().widthPixels / tabCount;
            tabConfigs = new JSONObject[tabCount];
            tabPages = new Object[tabCount];
            ArrayList<String> tempList = new ArrayList<>();
            for (int i = 0; i < tabCount; i++) {
                tabPages[i] = null;
                JSONObject tabJson = tabList.optJSONObject(i);
                // An entry that is not a JSON object stops the build and shows the error page;
                // buttons created for earlier entries stay in the tab bar.
                if (tabJson == null) {
                    showErrorView();
                    return;
                }
                String pagePath = JOSNUtil.optString(tabJson, "pagePath").trim();
                if (TextUtils.isEmpty(pagePath)) {
                    pagePath = "/index";
                }
                // The manifest's iconPath and selectedIconPath are copied to the keys icon and
                // iconSelected, which updateTabStyles reads.
                tabJson.put("page", pagePath);
                tabJson.put("icon", tabJson.optString("iconPath"));
                tabJson.put("iconSelected", tabJson.optString("selectedIconPath"));
                tabConfigs[i] = tabJson;
                // For a remote base, one leading '.' and then one leading '/' are stripped, so
                // "./img/a.png" becomes "img/a.png". That relative path is stored back and queued
                // for downloadIcons.
                if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    String icon = tabJson.optString("icon");
                    String iconSelected = tabJson.optString("iconSelected");
                    if (!TextUtils.isEmpty(icon)) {
                        if (icon.startsWith(".")) icon = icon.substring(1);
                        if (icon.startsWith("/")) icon = icon.substring(1);
                        tempList.add(icon);
                        tabConfigs[i].put("icon", icon);
                    }
                    if (!TextUtils.isEmpty(iconSelected)) {
                        if (iconSelected.startsWith(".")) iconSelected = iconSelected.substring(1);
                        if (iconSelected.startsWith("/")) iconSelected = iconSelected.substring(1);
                        tempList.add(iconSelected);
                        tabConfigs[i].put("iconSelected", iconSelected);
                    }
                }
                tabConfigs[i].put("bundle_key_need_cache", true);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.weight = 1.0F;
                TabBarButton button = new TabBarButton(this);
                button.setText(tabJson.optString("text"));
                // The first button starts in the selected colour because tab 0 is checked once the
                // build finishes.
                if (i == 0) {
                    button.setTextColor(selectedTabColor);
                } else {
                    button.setTextColor(tabColor);
                }
                button.setId(ResUtil.generateId());
                button.setWidth(width);
                button.setTextSize(1, 12);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setPadding(0, 0, 0, 0);
                button.setSingleLine(true);
                button.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                getTabBarGroup().addView(button, params);
                // A button animation is set only when the entry has both a non-empty type and a
                // non-empty transform.
                if ((!TextUtils.isEmpty(tabJson.optString("type"))) && !TextUtils.isEmpty(tabJson.optString("transform"))) {
                    getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(tabJson.optString("transform")));
                }
                if (i == 0) {
                    // Orientation is decided once, from the first tab's page.
                    applyOrientation(config, pagePath);
                }
            }

            // For a remote base, tab 0 is checked only after downloadIcons calls back, so
            // updateTabStyles runs after the icons have been requested; local icons need no wait.
            if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                LMAJSCoreManager.getInstance().downloadIcons(tempList, url,
                        new ILMACallBack() {
                            @Override
                            public void onJSON(String json) {
                                tabBarGroup.setChecked(0);
                            }
                        });
            } else {
                tabBarGroup.setChecked(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorView();
        }
    }

    @Override
    public Object onMessage(String tag, Object data) {
        // After a login, this re-applies the styles for the tab whose opening returned -12; the
        // page is not opened again here.
        if ("onLoginSuccess".equalsIgnoreCase(tag)) {
            if (pendingLoginTab >= 0) {
                updateTabStyles(pendingLoginTab);
                pendingLoginTab = -1;
            }
        }
        return null;
    }

    /**
     * Starts from "portrait" and takes window.pageOrientation as given. A per-page pageOrientation
     * overrides it only when it is landscape, portrait or auto. "auto" means landscape when the
     * display is currently wider than tall; for example, 1920×1080 sets landscape to true.
     */
    private void applyOrientation(JSONObject config, String url) {
        String orientation = "portrait";
        if (config != null) {
            JSONObject window = config.optJSONObject("window");
            if (window != null && window.has("pageOrientation")) {
                orientation = window.optString("pageOrientation");
            }
            JSONObject pages = config.optJSONObject("pages");
            if (pages != null && pages.has(url)) {
                JSONObject page = pages.optJSONObject(url);
                if (page != null && page.has("pageOrientation")) {
                    String str = page.optString("pageOrientation", "");
                    if ("landscape".equals(str) || "portrait".equals(str) || "auto".equals(str)) {
                        orientation = str;
                    }
                }
            }
        }
        if ("landscape".equals(orientation)) {
            landscape = true;
        } else if ("auto".equals(orientation)) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            int height = dm.heightPixels;
            if (height < width) {
                landscape = true;
            }
        }
    }

    /**
     * Stops the loading spinner, scales the icon to 1.5× around its centre, and fades the whole
     * loading view out over 500 ms. The view is then removed and loadingView becomes null, and
     * later calls do nothing.
     */
    final void hideSplash() {
        if (loadingView != null) {
            loadingView.stopLoading();
            AnimationSet as = new AnimationSet(true);
            as.setFillAfter(true);
            int[] location = new int[2];
            loadingView.getLogoView().getLocationOnScreen(location);
            Animation scaleAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, 1, 0.5f, 1, 0.5f);
            scaleAnim.setDuration(500);
            scaleAnim.setFillAfter(true);
            Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
            alphaAnim.setDuration(500);
            float scale = getResources().getDisplayMetrics().density;
            Animation transAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -250 * scale);
            transAnim.setDuration(500);
            transAnim.setFillAfter(true);
            as.addAnimation(alphaAnim);
            loadingView.getIconView().startAnimation(scaleAnim);
            loadingView.startAnimation(as);
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    // This guard matters when hideSplash runs twice within 500 ms: both calls post
                    // a removal, and only the first finds the view.
                    if (loadingView != null) {
                        getBaseLayout().removeView(loadingView);
                        loadingView = null;
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HybridCore is switched back to this mini app each time the activity resumes.
        HybridCore.getInstance().enterXUIMode(miniAppKey);
        // A tab switch stored under miniapp_switchTab while the activity was in the background is
        // done now and then deleted, so it runs once.
        String url = AppConfig.getConfig("miniapp_switchTab");
        if (!TextUtils.isEmpty(url)) {
            switchTab(url, true);
            AppConfig.deleteConfig("miniapp_switchTab");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The bridge's multi-process API is notified on every pause when it exists; a
            // RemoteException is only logged.
            if (jsBridge != null && jsBridge.getMultiProcessApi() != null) {
                jsBridge.getMultiProcessApi().onBind();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides closing the activity, this removes the cached hidden page of each built tab,
     * unregisters both receivers, releases the JS bridge and removes this mini app's page manager.
     * Setting finished to false stops onDestroy from repeating this.
     */
    @Override
    public void finish() {
        super.finish();
        if (tabConfigs != null) {
            for (int i = 0; i < tabConfigs.length; i++) {
                if (tabConfigs[i] != null) {
                    // Page IDs follow the class name plus ".lmaTab" and the tab index, such as
                    // "com.wellebex.miniapp.LMASplashActivity5.lmaTab1", matching the IDs
                    // beforeTabChange opens.
                    String pageId = getClass().getName() + ".lmaTab" + i;
                    HybridCore.getInstance().getPageManager().removeHiddenPage(pageId);
                }
            }
        }
        finished = false;
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(LMASplashActivity5.this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(LMASplashActivity5.this).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        if (jsBridge != null) {
            jsBridge.release();
        }
        XUIPageManager manager = HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
        if (manager != null) {
            manager.clearAllPages();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This cleanup runs only when the activity is destroyed without finish() having run.
        if (finished) {
            if (tabConfigs != null) {
                for (int i = 0; i < tabConfigs.length; i++) {
                    if (tabConfigs[i] != null) {
                        String pageId = getClass().getName() + ".lmaTab" + i;
                        HybridCore.getInstance().getPageManager().removeHiddenPage(pageId);
                    }
                }
            }
            if (offlineReceiver != null) {
                LocalBroadcastManager.getInstance(LMASplashActivity5.this).unregisterReceiver(offlineReceiver);
                offlineReceiver = null;
            }
            if (reloadReceiver != null) {
                LocalBroadcastManager.getInstance(LMASplashActivity5.this).unregisterReceiver(reloadReceiver);
                reloadReceiver = null;
            }
            if (jsBridge != null) {
                jsBridge.release();
            }
            XUIPageManager manager = HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
            if (manager != null) {
                manager.clearAllPages();
            }
        }
        // The tab click receiver and the soft keyboard are handled on every destroy, whether or
        // not finish() ran.
        unregisterTabBarClickReceiver();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Looks the tab bar up by ID on each call, inside the footer inflated in onSetContentView.
     */
    public TabBarGroup getTabBarGroup() {
        return (TabBarGroup) findViewById(R.id.framework_tab_bar);
    }

    public void switchTab(int tabPosition) {
        // Positions outside the range of existing buttons are ignored.
        if (tabPosition < getTabBarGroup().getChildCount() && tabPosition >= 0) {
            getTabBarGroup().setChecked(tabPosition);
        }
    }

    @Override
    @TargetApi(17)
    public boolean beforeTabChange(int oldTabId, int newTabId) {
        int newTabPosition = -1;
        for (int i = 0; i < tabCount; i++) {
            int tabId = getTabBarGroup().getChildAt(i).getId();
            if (tabId == newTabId) {
                newTabPosition = i;
                break;
            }
        }
        int ret = -1;
        if (newTabPosition != -1) {
            final String pageid = getClass().getName() + ".lmaTab" + newTabPosition;
            String startPage;
            // mInputParam must be set here. The page is added as a fragment, so
            // "abc.vhost.light.com/index.html" with page "/index" becomes
            // "abc.vhost.light.com/index.html#/index".
            startPage = mInputParam.optString("startPage");
            startPage += "#" + tabConfigs[newTabPosition].optString("page");
            // Re-selecting the current tab opens nothing and leaves the splash and styles as they
            // are.
            if (oldTabId == newTabId || getTabBarGroup().getChildAt(newTabPosition).isSelected()) {
                return false;
            }
            try {
                JSONObject in = new JSONObject();
                in.put("containerId", mLayout.getContent().getId());
                in.put("pageid", pageid);
                in.put("startPage", startPage);
                // The nlb flag is sent only for the first tab.
                if (newTabPosition == 0) {
                    in.put("nlb", true);
                }
                Bundle extras = new Bundle();
                extras.putString("bundle_key_gmu_title", JOSNUtil.optString(tabConfigs[newTabPosition], "text"));
                extras.putBoolean("bundle_key_need_cache", true);
                extras.putString("lma_key", miniAppKey);
                extras.putBoolean("miniapp", true);
                extras.putString("lmaPageid", tabConfigs[newTabPosition].optString("page"));
                // hastabbar is true only when there is more than one tab.
                extras.putBoolean("hastabbar", tabCount > 1);
                Intent intent = new Intent();
                intent.setAction("TABBAR_CLICK");
                intent.putExtra("pageId", pageid);
                intent.putExtra("index", newTabPosition);
                intent.putExtra("path", tabConfigs[newTabPosition].optString("page"));
                // LocalBroadcastManager keeps one instance per application, so this broadcast and
                // the registration below, made with a different context, use the same manager.
                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
                // This receiver is registered after the broadcast above is sent, so it only reacts
                // to a later TABBAR_CLICK carrying the same pageId, and then unregisters itself.
                // Each tab change unregisters the previous receiver and replaces the field.
                unregisterTabBarClickReceiver();
                tabBarClickReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if ("TABBAR_CLICK".equals(intent.getAction()) && pageid.equals(intent.getStringExtra("pageId"))) {
                            unregisterTabBarClickReceiver();
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("TABBAR_CLICK");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabBarClickReceiver, intentFilter);
                // A return of -12 stores the tab in pendingLoginTab for onMessage. A JSONException
                // leaves ret at -1, which leads to the error view.
                ret = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", in, extras);
                if (ret == -12) {
                    pendingLoginTab = newTabPosition;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (ret == 0) {
            // In landscape the spinner stops at once, but the splash is hidden 800 ms later;
            // otherwise it is hidden immediately.
            if (loadingView != null && landscape) {
                loadingView.stopLoading();
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        hideSplash();
                    }
                }, 800);
            } else {
                hideSplash();
            }
            updateTabStyles(newTabPosition);
        } else {
            showErrorView();
        }
        return false;
    }

    /**
     * Can be called any number of times; the field is always left null.
     */
    final void unregisterTabBarClickReceiver() {
        if (tabBarClickReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabBarClickReceiver);
        }
        tabBarClickReceiver = null;
    }

    /**
     * Sets each button's text, colour and icon for the given selected position, then disables all
     * buttons for 300 ms. For an http or https base, icons are loaded by file name from the local
     * transfer folder "miniapp/icon". Otherwise they are loaded by relative path under the base.
     */
    private void updateTabStyles(int tabPosition) {
        String baseUrl = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        boolean useLocalIcon = true;
        String localIconPath = baseUrl;
        if (TextUtils.isEmpty(baseUrl) || !baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            useLocalIcon = false;
        } else {
            localIconPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
        }
        final TabBarGroup group = getTabBarGroup();
        for (int i = 0; i < tabCount; i++) {
            View v = group.getChildAt(i);
            String title = JOSNUtil.optString(tabConfigs[i], "text");
            // A missing child stops the whole method, including the disabling step below. So when
            // the disabling loop runs, every child up to tabCount exists.
            if (v == null) {
                return;
            }
            String icon = null;
            // The selected tab shows iconSelected only when icon is also set. With only icon set,
            // it shows icon; with icon empty, it shows nothing. Unselected tabs show icon.
            if (i == tabPosition) {
                if (TextUtils.isEmpty(tabConfigs[i].optString("iconSelected"))) {
                    if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                        icon = tabConfigs[i].optString("icon");
                    }
                } else if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                    icon = tabConfigs[i].optString("iconSelected");
                }
            } else if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                icon = tabConfigs[i].optString("icon");
            }
            if (v instanceof TabBarButton) {
                ((TabBarButton) v).setText(title);
                if (i == tabPosition) {
                    ((TabBarButton) v).setTextColor(selectedTabColor);
                } else {
                    ((TabBarButton) v).setTextColor(tabColor);
                }
                if (!TextUtils.isEmpty(icon)) {
                    // For a remote base, only the last path segment is kept. For example,
                    // "img/home.png" becomes "/img/home.png" and then "/home.png", giving the
                    // transfer folder path "miniapp/icon/home.png".
                    if (!icon.startsWith("/")) {
                        icon = "/" + icon;
                    }
                    if (useLocalIcon) {
                        int pos = icon.lastIndexOf("/");
                        if (pos > 0) {
                            icon = icon.substring(pos);
                        }
                    }
                    Drawable drawable;
                    drawable = GmuUtils.getDrawable(getActivity(), localIconPath + icon);
                    if (drawable != null) {
                        // The drawable is drawn as a 25 dp square above the text; a missing file
                        // leaves the previous icon in place.
                        drawable.setBounds(0, 0, GmuUtils.dip2px(getApplicationContext(), 25.0f), GmuUtils.dip2px(getApplicationContext(), 25.0f));
                        ((TabBarButton) v).setCompoundDrawables((Drawable) null, drawable, (Drawable) null, (Drawable) null);
                    }
                } else {
                    ((TabBarButton) v).setCompoundDrawables((Drawable) null, (Drawable) null, (Drawable) null, (Drawable) null);
                }
            } else if ((v instanceof ImageView) && !TextUtils.isEmpty(icon)) {
                // The ImageView branch always uses the unselected icon and sizes it to the view's
                // current width and height.
                String dir = tabConfigs[i].optString("icon");
                if (!dir.startsWith("/")) {
                    dir = "/" + dir;
                }
                if (useLocalIcon) {
                    int pos = dir.lastIndexOf("/");
                    if (pos > 0) {
                        dir = dir.substring(pos);
                    }
                }
                Drawable drawable;
                drawable = GmuUtils.getDrawable(getActivity(), localIconPath + dir);
                if (drawable != null) {
                    drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
                    ((ImageView) v).setImageDrawable(drawable);
                }
            }
        }

        // block repeated taps while the new tab is being opened
        for (int i = 0; i < tabCount; i++) {
            View v = group.getChildAt(i);
            v.setEnabled(false);
            v.setClickable(false);
        }
        // After 300 ms every tab button is enabled and clickable again.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                for (int i = 0; i < tabCount; i++) {
                    View v = group.getChildAt(i);
                    v.setEnabled(true);
                    v.setClickable(true);
                }
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment registered under the result tag receives the result first, then the base
        // class handles it.
        Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when the asset folder built from "gmu/gmu_icon" holds a file named
     * iconName plus ".png". A listing failure is logged and counts as false.
     */
    private boolean hasAssetIcon(String iconName) {
        boolean md = false;
        String assetName = GmuUtils.constructAssetName("gmu/gmu_icon");
        try {
            String[] fileNames = this.getAssets().list(assetName);
            for (String fileName : fileNames) {
                if (fileName.equals(iconName + ".png")) {
                    md = true;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md;
    }

    private void handleJumpTo(@Nullable String url) {
        // Reads the private "gmu" preferences, where a pending jump target is stored under
        // "jumpto".
        SharedPreferences globalPreferences = getSharedPreferences("gmu", 0);

        // With no url, the stored "jumpto" target is used. A target matching "<bundleUrl>#<page>"
        // selects that tab, clears the stored value and returns. Any other target is
        // opened as a gmu and then cleared.
        if (TextUtils.isEmpty(url)) {
            if (globalPreferences != null) {
                String jumpTo = globalPreferences.getString("jumpto", "");
                if (!TextUtils.isEmpty(jumpTo)) {
                    // Before a manifest is applied tabCount is 0, so a stored target cannot match
                    // a tab and is opened as a gmu.
                    for (int i = 0; i < tabCount; i++) {
                        String postfix = LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabConfigs[i].optString("page");
                        if (jumpTo.equals(postfix)) {
                            getTabBarGroup().setChecked(i);
                            globalPreferences.edit().putString("jumpto", "").apply();
                            return;
                        }
                    }
                    GmuManager.getInstance().openGmu(LMASplashActivity5.this, jumpTo);
                    SharedPreferences.Editor editor = globalPreferences.edit();
                    editor.putString("jumpto", "");
                    editor.apply();
                }
            }
        } else if (!TextUtils.isEmpty(url)) {
            // An explicit url is matched against tabs in the same "<bundleUrl>#<page>" form; a
            // match selects the tab and returns without touching the stored value.
            for (int i = 0; i < tabCount; i++) {
                String postfix = LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabConfigs[i].optString("page");
                if (url.equals(postfix)) {
                    getTabBarGroup().setChecked(i);
                    return;
                }
            }
            GmuManager.getInstance().openGmu(LMASplashActivity5.this, url);
        }
        // Reached after a non-tab target was opened or when nothing was stored; the stored jumpto
        // is cleared in either case.
        SharedPreferences.Editor editor = globalPreferences.edit();
        editor.putString("jumpto", "");
        editor.apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each time the window gains focus, any stored jump target is handled.
            handleJumpTo(null);
        }
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback) {
        // Writes the static field shared by all instances.
        LMASplashActivity5.tabBarCallback = tabBarCallback;
    }

    /**
     * Empty, so the nav bar back button does nothing here.
     */
    @Override
    public void onBackButtonClicked(View view) {

    }

    /**
     * Empty and without a super call, so the back key neither pops nor closes this activity; the
     * left nav area is what calls finish().
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Repositions the nav control view for the new shape and hides the menu. In portrait, the
     * status bar is shown and the top margin is the status bar height plus 12 dp. In landscape, it
     * is hidden and the margins are 9 dp top and 14 dp right. For example, at density 2: 18 px top
     * and 28 px right.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        RelativeLayout.LayoutParams rlp;
        if (height > width) {
            if ("custom".equals(navBarStyle)) {
                setStatusBarHidden(false);
                setImmersiveMode(true);
            } else {
                setStatusBarHidden(false);
            }
            float scale = getResources().getDisplayMetrics().density;
            int statusBar = getBaseLayout().getStatusBarHeight();
            int margin = (int) (12 * scale) + statusBar;
            rlp = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            rlp.setMargins(0, margin, (int) (0 * scale), 0);
            navBarControlView.setLayoutParams(rlp);
        } else {
            setStatusBarHidden(true);
            float scale = getResources().getDisplayMetrics().density;
            int margin = (int) (9 * scale);
            rlp = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            rlp.setMargins(0, margin, (int) (14 * scale), 0);
            navBarControlView.setLayoutParams(rlp);
        }
        hideMenu();
    }

    @Override
    public void applyGmuConfigForTitleBar() {

    }

    @Override
    public LMANavBarContorlView getNavBarControlView() {
        return navBarControlView;
    }


    private static String stringOrDefault(JSONObject o, String key, String value) {
        if (o.opt(key) instanceof String) {
            value = key;
        }
        return value;
    }

    @Override
    public void setNavBarStyle(String navBarStyle) {
        this.navBarStyle = navBarStyle;
    }

    @Override
    public void afterTabChanged(FragmentGroup group) {

    }

    public LMALoadingView getLoadingView() {

        return loadingView;
    }

    @Override
    public void setNavBarTextStyle(String color) {
        // Only "black" and "white" are applied, to the status bar text, the nav bar and the
        // control view; any other value changes nothing.
        if ("black".equals(color)) {
            setStausBarTextColor(Color.BLACK);
            getNavigationBar().setTextStyle(color);
            navBarControlView.setTextStyle(color);
        } else if ("white".equals(color)) {
            setStausBarTextColor(Color.WHITE);
            getNavigationBar().setTextStyle(color);
            navBarControlView.setTextStyle(color);
        }
    }

    @Override
    public boolean switchTab(String path, boolean reLaunch) {
        // Only works with more than one tab and a non-empty path. The path must equal a tab's page
        // exactly, such as "/index". With reLaunch false, it only reports whether that tab exists.
        if (!TextUtils.isEmpty(path) && tabConfigs != null && tabConfigs.length > 1) {
            for (int i = 0; i < tabCount; i++) {
                JSONObject tabConfig = tabConfigs[i];
                if (tabConfig == null) {
                    continue;
                }
                String page = tabConfig.optString("page");
                if (path.equals(page))
                {
                    if (reLaunch) {
                        switchTab(i);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public LMANavBarLayout getNavigationBar() {
        return navigationBar;
    }

    @Override
    public void setOrientation(int orientation) {
        // Passes the orientation straight to the activity's requested orientation.
        LMASplashActivity5.this.setRequestedOrientation(orientation);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Object exposed to the error page's JavaScript. JavascriptInterface methods run on a WebView
     * background thread, so the broadcast is posted to the main looper. reloadReceiver then
     * rebuilds the mini app there.
     */
    class ReloadMiniappInterface {
        @JavascriptInterface
        public void reloadCurrentPage() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(LMASplashActivity5.this).sendBroadcast(new Intent("RELOAD_MINIAPP"));
                }
            });
        }
    }

    @Override
    public String getMiniAppKey() {
        return miniAppKey;
    }

    @Override
    public void hideMenu() {
        if (menuView != null) {
            menuView.hide();
        }
    }

    /**
     * The menu is created on first use. It is built from LMAJSCoreManager's bridge class when one
     * is set and it implements ILMAMenuView, and is an LMADefaultMenuView otherwise. Later calls
     * attach the existing menu again. A bridge class that fails to build or does not implement
     * ILMAMenuView leaves menuView null, so nothing is attached.
     */
    public void showMenu() {
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getBridgeClass() != null) {
                Class c = LMAJSCoreManager.getInstance().getBridgeClass();
                try {
                    Object customClass = c.newInstance();
                    if (customClass instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) customClass;
                        menuView.attachActivity(LMASplashActivity5.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menuView = new LMADefaultMenuView();
                menuView.attachActivity(LMASplashActivity5.this);
            }
        } else {
            menuView.attachActivity(LMASplashActivity5.this);
        }
    }

    /**
     * Replaces the menu; the next showMenu attaches this one instead of creating a new one.
     */
    public void setCustomMenuView(ILMAMenuView menuView) {
        this.menuView = menuView;
    }

    public ILMAMenuView getCustomMenuView() {
        return menuView;
    }


    /**
     * Starts the deferred load for an offline mini app. The update result is read from the int
     * extra named after the widget host, "<offlineWidgetId>.vhost.light.com". A missing extra
     * reads as 0 and is ignored, and debugRefresh broadcasts are ignored too. Because loadManifest
     * unregisters this receiver, it loads at most once.
     */
    public class MyOfflineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
                int result = intent.getIntExtra(offlineWidgetId + ".vhost.light.com", 0);
                if (result != 0) {
                    jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                    final Bundle extra = getIntent().getExtras();
                    loadManifest(extra);
                }
            }
        }
    }
}
