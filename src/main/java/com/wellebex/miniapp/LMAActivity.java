/*
 * Hosts one page of a mini app, identified by the "lma_key" intent extra, as an activity that
 * draws its content in a LightWebView and sends page events to the app's JS thread through a
 * bridge. onCreate requests the screen orientation from the manifest config. onSetContentView then
 * builds the web view, the custom navigation bar and the floating menu/close controls, and applies
 * the window and page config. onInitPage registers the page with the multi-process API, loads the
 * template URL, wires the buttons and sends a 'navigate' event for pagePath. State shared across
 * these steps lives in fields: miniAppKey, pagePath, startUrl, jsBridge and miniAppContext. finish
 * and onDestroy split the cleanup between them, using the alive flag.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.LightWebView;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.ui.LMAToastView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ILMAPage, so other mini app code can reach the nav bar, control view, orientation and
 * key through that interface rather than through this concrete activity.
 */
public class LMAActivity extends PageBaseActivity implements ILMAPage {
    //自定义 nav bar 相关
    private LMANavBarLayout navigationBar;
    /**
     * Holds the menu and close buttons and floats at the top-right of the base layout. Its top and
     * right margins are recomputed whenever the orientation decision changes.
     */
    LMANavBarContorlView navBarControlView;

    private RelativeLayout menuButton;
    private RelativeLayout closeButton;

    /**
     * Created lazily on the first showMenu call. Until then hideMenu does nothing.
     */
    ILMAMenuView menuView;

    /**
     * Last background colour applied to the base layout. It starts at 0, so the first
     * applyWindowConfig call always applies its opaque colour.
     */
    private int backgroundColor;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Ends up as "white" or "black" after applyWindowConfig; only a page entry is checked against
     * those two values.
     */
    private String navigationBarTextStyle;
    private int navigationBarColor;
    /**
     * Read later by onConfigurationChanged and getWindowSize. setNavBarStyle can change it without
     * re-laying anything out.
     */
    private String navStyle;//default/custom

    /**
     * Taken from the "lma_key" extra. It keys the manifest config, the bridge, the page manager,
     * the base URL and the reload broadcast match.
     */
    String miniAppKey = null;
    /**
     * Once set, parseUrlfromGmu returns it without composing a URL. reloadMiniapp and
     * reloadCurrentPage reuse it.
     */
    String startUrl = null;
    /**
     * Defaults to "/index" and is replaced by a non-empty "lmaPageid" extra. The same rule is
     * applied in onSetContentView, applyWindowConfig and applyPageOrientation.
     */
    String pagePath = null;//小程序初始化进入的主页面
    private LightWebView webView;//小程序容器对象
    private LMAContext miniAppContext;

    /**
     * Built by re-parsing the manifest config's string form into a new object, so
     * save2MiniAppConfig edits land on this page's object rather than on the one LMAManifestConfig
     * returned.
     */
    private JSONObject miniAppConfig;//manifest.json
    private long timestamp = 0;

    /**
     * Cleared in finish. onDestroy releases the bridge and page manager only while this is still
     * true.
     */
    private boolean alive = true;
    /**
     * Set by the close button in preview mode. pageOut and finish then play the hold/exit
     * animation pair.
     */
    boolean exitPending = false;
    private int lastOrientation = -1;

    /**
     * Set once the window is attached. Until then getWindowSize falls back to the stored
     * realwidth/realheight config.
     */
    private boolean attached = false;

    /**
     * Fetched from LMAJSCoreManager in onInitPage. Every JS event is sent as a script string
     * through its loadUrl.
     */
    ILMAJSBridge jsBridge;

    /**
     * Listens for the local "RELOAD_MINIAPP" broadcast. It rebuilds the page only when the
     * "lmabridgeid" extra equals miniAppKey and a bridge was already obtained, which happens in
     * onInitPage. It fetches the bridge again from the manager before rebuilding. Registered in
     * onSetContentView; unregistered by finish or onDestroy, whichever runs first, and then set to
     * null so the other one skips it.
     */
    public BroadcastReceiver ReloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("RELOAD_MINIAPP".equals(intent.getAction())) {
                String miniappkey = intent.getStringExtra("lmabridgeid");
                if (miniAppKey.equals(miniappkey)) {
                    if (jsBridge != null) {
                        jsBridge = LMAJSCoreManager.getInstance().getBridge(miniAppKey);
                        reloadMiniapp();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The key is read and the orientation requested before super.onCreate, so both are in
        // place before the base activity's own creation runs.
        Bundle intentExtra = getIntent().getExtras();
        if (intentExtra != null && intentExtra.containsKey("lma_key")) {
            miniAppKey = intentExtra.getString("lma_key");
        }
        JSONObject config = LMAManifestConfig.getConfig(miniAppKey);
        applyPageOrientation(config);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup mContainer) {
        // A fresh LMAContext is bound to this page and given the key before the LMAView is built
        // from it, so the web view belongs to this context.
        miniAppContext = new LMAContext();
        miniAppContext.setMiniAppKey(miniAppKey);
        miniAppContext.bindPage(this, null);
        LMAView lmaView = new LMAView();
        lmaView.setContext(miniAppContext);

        webView = lmaView.getWebView();//创建webView
        // Setting startUrl here makes parseUrlfromGmu return this template URL in onInitPage
        // without composing one from mInputParam.
        startUrl = LMAJSCoreManager.getInstance().getTemplateUrl(miniAppKey);//获取模板url

        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setUrl(startUrl);//设置url到模版中

        pagePath = "/index";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("lmaPageid")) {
            String lmaPageid = extras.getString("lmaPageid");
            if (!TextUtils.isEmpty(lmaPageid)) {
                pagePath = lmaPageid;
            }
        }
        // mPageId from the base page is the id later quoted into the navigate, navigateBack and
        // show/hide events.
        pageDetail.setPageId(mPageId);

        miniAppContext.setPageDetail(pageDetail);

        // With a null container the web content is never added to the layout, though the rest of
        // setup still runs.
        if (mContainer != null) {
            mContainer.addView(lmaView.getContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        //初始化自定义 nav bar
        navigationBar = new LMANavBarLayout(context);
        titleView = navigationBar.getTitleView();
        backButton = navigationBar.getBackButton();
        // The base header is hidden and replaced by the custom nav bar, whose title, back button
        // and background applyWindowConfig fills in.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(navigationBar);
        navBarControlView = new LMANavBarContorlView(context);

        menuButton = navBarControlView.getMenuButton();
        closeButton = navBarControlView.getCloseButton();
        // Pins the control view top-right. Its top margin is the status bar height plus 12 density
        // units, e.g. status bar 72 px at density 3 gives 72 + 36 = 108 px; its side margins are
        // 0.
        RelativeLayout.LayoutParams controlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        controlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        float scale = getResources().getDisplayMetrics().density;
        controlParams.setMargins((int) (0 * scale), getBaseLayout().getStatusBarHeight() + (int) (12 * scale), (int) (0 * scale), 0);
        getBaseLayout().addView(navBarControlView, controlParams);

        // Starting state: not immersive, with a white status bar and black text on M and later.
        // applyWindowConfig then overrides the colour and text colour from config.
        setImmersiveMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RELOAD_MINIAPP");
        LocalBroadcastManager.getInstance(this).registerReceiver(ReloadReceiver, intentFilter);
        // A missing config leaves miniAppConfig as an empty object, so applyWindowConfig uses only
        // its defaults. A copy that fails to parse also leaves it empty.
        JSONObject object = LMAManifestConfig.getConfig(miniAppKey);
        miniAppConfig = new JSONObject();
        if (object != null) {
            try {
                miniAppConfig = new JSONObject(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //设置主页面的导航栏状态（色，标题等）
        applyWindowConfig(miniAppConfig);
    }

    /**
     * 设置 navigationBar
     */
    private void applyWindowConfig(JSONObject miniAppConfig) {
        // A null config is treated as empty, so every value falls back to the defaults below.
        if (miniAppConfig == null) {
            miniAppConfig = new JSONObject();
        }
        //默认为default
        String navStyle = "default";
        String backColor = "#ffffff";
        int backgroundColor = Color.WHITE;
        String navBarTitleText = "";
        String pageOrientation = "portrait";
        // Window-level values come from "window". If it is absent, the nav bar colour is "#3880FF"
        // and the text style is "white".
        JSONObject windowObject = miniAppConfig.optJSONObject("window");
        if (windowObject != null) {
            navStyle = windowObject.optString("navigationStyle", "default");
            backColor = windowObject.optString("backgroundColor", "#ffffff");
            // Only strings starting with '#' are tried. Anything else, e.g. "red", becomes
            // "#ffffff", and a parse failure falls back to white.
            backColor = (TextUtils.isEmpty(backColor) || backColor.charAt(0) != '#') ? "#ffffff" : backColor;
            try {
                backgroundColor = Color.parseColor(backColor);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                backgroundColor = Color.WHITE;
            }
            String navBarBackColor = windowObject.optString("navigationBarBackgroundColor", "#3880FF");
            // Same rule for the nav bar colour, with "#3880FF" as the fallback both for a missing
            // '#' and for a parse failure.
            navBarBackColor = (TextUtils.isEmpty(navBarBackColor) || navBarBackColor.charAt(0) != '#') ? "#3880FF" : navBarBackColor;
            try {
                navigationBarColor = Color.parseColor(navBarBackColor);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                navigationBarColor = Color.parseColor("#3880FF");
            }
            navigationBarTextStyle = windowObject.optString("navigationBarTextStyle", "white");
            navBarTitleText = JOSNUtil.optString(windowObject, "navigationBarTitleText");
            // optString without a default returns "" when the key is missing. The final branch
            // below treats "" like portrait.
            pageOrientation = windowObject.optString("pageOrientation");
        } else {
            navigationBarColor = Color.parseColor("#3880FF");
            navigationBarTextStyle = "white";
        }
        JSONObject pages = miniAppConfig.optJSONObject("pages");
        // Recomputes pagePath from the extras, so the page lookup below uses the same key as
        // onSetContentView.
        pagePath = "/index";
        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("lmaPageid")) {
            String lmaPageid = extras.getString("lmaPageid");
            if (!TextUtils.isEmpty(lmaPageid)) {
                pagePath = lmaPageid;
            }
        }
        // A page entry overrides the window values only for the keys it has and only with accepted
        // values. For example, a navigationStyle of "none" or a text style of "grey" keeps the
        // window value.
        if (pages != null && pages.has(pagePath)) {
            JSONObject configJson = pages.optJSONObject(pagePath);
            if (configJson != null) {
                if (configJson.has("navigationStyle")) {
                    String navStyleJson = configJson.optString("navigationStyle", "");
                    if ("custom".equals(navStyleJson) || "default".equals(navStyleJson)) {
                        navStyle = navStyleJson;
                    }
                }
                if (configJson.has("backgroundColor")) {
                    String loadingTextColor = configJson.optString("backgroundColor", "");
                    // A page colour that lacks '#' or fails to parse keeps the window-level
                    // colour; the failure is only logged.
                    if (!TextUtils.isEmpty(loadingTextColor) && loadingTextColor.charAt(0) == '#') {
                        try {
                            backgroundColor = Color.parseColor(loadingTextColor);
                        } catch (Exception e) {
                            LogUtils.e("LMAGMU", e.getMessage());
                        }
                    }
                }
                if (configJson.has("navigationBarBackgroundColor")) {
                    String loadingBackgroundColor = configJson.optString("navigationBarBackgroundColor", "");
                    if (!TextUtils.isEmpty(loadingBackgroundColor) && loadingBackgroundColor.charAt(0) == '#') {
                        try {
                            navigationBarColor = Color.parseColor(loadingBackgroundColor);
                        } catch (Exception e) {
                            LogUtils.e("LMAGMU", e.getMessage());
                        }
                    }
                }
                if (configJson.has("navigationBarTextStyle")) {
                    String navBarTextStyleJson = configJson.optString("navigationBarTextStyle", "");
                    if ("white".equals(navBarTextStyleJson) || "black".equals(navBarTextStyleJson)) {
                        navigationBarTextStyle = navBarTextStyleJson;
                    }
                }
                if (configJson.has("navigationBarTitleText")) {
                    // A null result from JOSNUtil.toString keeps the window-level title.
                    String navBarTitleTextJson = JOSNUtil.toString(configJson, "navigationBarTitleText");
                    if (navBarTitleTextJson != null) {
                        navBarTitleText = navBarTitleTextJson;
                    }
                }
                if (configJson.has("pageOrientation")) {
                    String pageOrientationJson = configJson.optString("pageOrientation", "");
                    if ("landscape".equals(pageOrientationJson)
                            || "portrait".equals(pageOrientationJson)
                            || "auto".equals(pageOrientationJson)) {
                        pageOrientation = pageOrientationJson;
                    }
                }
            }
        }
        // The layout background is reset only when the resolved colour differs from the one last
        // applied.
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            getBaseLayout().setBackgroundColor(this.backgroundColor);
        }
        // Status bar text is black only for "black"; any other style gives white.
        if ("black".equals(navigationBarTextStyle)) {
            setStausBarTextColor(Color.BLACK);
        } else {
            setStausBarTextColor(Color.WHITE);
        }

        getNavigationBar().setTextStyle(navigationBarTextStyle);
        navBarControlView.setTextStyle(navigationBarTextStyle);

        // The status bar takes the nav bar colour, so the two read as one band.
        setStausBarColor(navigationBarColor);
        getNavigationBar().getBackgroundView().setBackgroundColor(navigationBarColor);
        getNavigationBar().getTitleView().setText(navBarTitleText);
        this.navStyle = navStyle;

        // Landscape hides the status bar for both styles and hides the nav bar and filler view
        // only for "custom". The control view then sits 9 units from the top and 14 from the
        // right.
        if ("landscape".equals(pageOrientation)) {
            if ("custom".equals(navStyle)) {
                getNavigationBar().setVisibility(View.GONE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(true);
            } else {
                getNavigationBar().setVisibility(View.VISIBLE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(true);
            }
            float scale = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            params.setMargins(0, (int) (9 * scale), (int) (14 * scale), 0);
            navBarControlView.setLayoutParams(params);
        } else if ("auto".equals(pageOrientation)) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            if (screenHeight > screenWidth) {
                if ("custom".equals(navStyle)) {
                    getNavigationBar().setVisibility(View.GONE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(false);
                    // In portrait, a custom style keeps the status bar shown but turns immersive
                    // mode on, with the nav bar and filler view gone.
                    setImmersiveMode(true);

                } else {
                    getNavigationBar().setVisibility(View.VISIBLE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(false);
                }
                float scale = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
                // Back to the portrait placement: status bar height plus 12 units from the top and
                // no right margin.
                params.setMargins(0, getBaseLayout().getStatusBarHeight() + (int) (12 * scale), (int) (0 * scale), 0);
                navBarControlView.setLayoutParams(params);
            } else {
                if ("custom".equals(navStyle)) {
                    getNavigationBar().setVisibility(View.GONE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                    setStatusBarHidden(true);
                } else {
                    getNavigationBar().setVisibility(View.VISIBLE);
                    getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                    setStatusBarHidden(true);
                }
                float scale = getResources().getDisplayMetrics().density;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
                params.setMargins(0, (int) (9 * scale), (int) (14 * scale), 0);
                navBarControlView.setLayoutParams(params);
            }
        } else {
            if ("custom".equals(navStyle)) {
                getNavigationBar().setVisibility(View.GONE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                setStatusBarHidden(false);
                setImmersiveMode(true);
            } else {
                getNavigationBar().setVisibility(View.VISIBLE);
                getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                setStatusBarHidden(false);
            }
            float scale = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            params.setMargins(0, getBaseLayout().getStatusBarHeight() + (int) (12 * scale), (int) (0 * scale), 0);
            navBarControlView.setLayoutParams(params);
        }
    }

    /**
     * Resolves the page orientation with the same window-then-page rules as applyWindowConfig, but
     * touches nothing else, so it can run in onCreate before any view exists. "landscape" maps to
     * SENSOR_LANDSCAPE, "auto" to USER, and anything else, including an empty value from a window
     * without pageOrientation, to PORTRAIT.
     */
    private void applyPageOrientation(JSONObject miniAppConfig) {
        if (miniAppConfig == null) {
            miniAppConfig = new JSONObject();
        }
        String pageOrientation = "portrait";
        JSONObject windowObject = miniAppConfig.optJSONObject("window");
        if (windowObject != null) {
            pageOrientation = windowObject.optString("pageOrientation");
        }
        JSONObject pages = miniAppConfig.optJSONObject("pages");
        // pagePath is computed here first, because onCreate runs this before onSetContentView sets
        // it again.
        pagePath = "/index";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("lmaPageid")) {
            String lmaPageid = extras.getString("lmaPageid");
            if (!TextUtils.isEmpty(lmaPageid)) {
                pagePath = lmaPageid;
            }
        }
        if (pages != null && pages.has(pagePath)) {
            JSONObject configJson = pages.optJSONObject(pagePath);
            // Only the three accepted values replace the window-level orientation; any other page
            // value is ignored.
            if (configJson != null && configJson.has("pageOrientation")) {
                String pageOrientationJson = configJson.optString("pageOrientation", "");
                if ("landscape".equals(pageOrientationJson)
                        || "portrait".equals(pageOrientationJson)
                        || "auto".equals(pageOrientationJson)) {
                    pageOrientation = pageOrientationJson;
                }
            }
        }

        if ("landscape".equals(pageOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("auto".equals(pageOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void setTitleButtonClickListener() {
        // Title button listeners are attached in onInitPage. Here the key is re-read from the
        // extras and HybridCore is switched into XUI mode for it.
        Bundle intentExtra = getIntent().getExtras();
        if (intentExtra != null && intentExtra.containsKey("lma_key")) {
            miniAppKey = intentExtra.getString("lma_key");
        }
        HybridCore.getInstance().enterXUIMode(miniAppKey);
    }

    /**
     * Left empty; the page's bar is styled by applyWindowConfig instead.
     */
    @Override
    public void applyGmuConfigForTitleBar() {
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A null extras bundle is replaced with an empty one, so the notification flag can always
        // be added before the base class sees the intent.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putBoolean("isFromNotifacation", true);//标记是从通知栏打开
        intent.putExtras(extras);
        super.onNewIntent(intent);
    }

    @Override
    public void pageOut() {
        // While a preview-mode close is pending, only the hold/exit animation is set and the base
        // pageOut is skipped.
        if (exitPending) {
            overridePendingTransition(
                    R.anim.hlma_miniapp_hold,
                    R.anim.hlma_miniapp_exit);
        } else {
            super.pageOut();
        }
    }

    /**
     * Short component name of the first page held by the key's page manager. Joined with this
     * page's own short component name, it forms the id passed to addPage and removePage.
     */
    String pageClassName;

    @Override
    protected void onInitPage() {
        // Requires that HybridCore's mini app page managers already hold a manager for miniAppKey
        // with at least one page.
        pageClassName = ((AppCompatActivity) ((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(miniAppKey)).getPageAt(0)).getComponentName().toShortString();
        jsBridge = LMAJSCoreManager.getInstance().getBridge(miniAppKey);
        // Registers the page with the multi-process API once that service binds. The direct call
        // below covers the case where the API is already available.
        LMAJSCoreManager.getInstance().registerBind(mPageId, new IMultiProcessOnBind() {
            @Override
            public void onBind() {
                try {
                    jsBridge.getMultiProcessApi().addPage(miniAppKey, pageClassName + getComponentName().toShortString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            if (jsBridge.getMultiProcessApi() != null)
                jsBridge.getMultiProcessApi().addPage(miniAppKey, pageClassName + getComponentName().toShortString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Exposes this activity to page JS as "callnativemethod"; only its @JavascriptInterface
        // methods can be called from there.
        webView.addJavascriptInterface(this, "callnativemethod");
        // parseUrlfromGmu returns the template URL set in onSetContentView. If that is empty it
        // composes one from mInputParam, and loading is skipped only when neither yields a URL.
        if (!TextUtils.isEmpty(parseUrlfromGmu())) {
            loadUrl(startUrl);/*获取模板并加载到webView当中*/
        }
        setupAppStateListener();

        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content is never allowed on Lollipop and later, while first-party and
            // third-party cookies are both accepted for this web view.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the back-key up event is handled and consumed, even when there is no
                // header. The down event returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
                    if (getHeader() != null) {
                        onBackButtonClicked(getHeader().getBackBtn());
                    }

                    return true;
                }

                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The button is disabled for 300 ms so repeated taps can't trigger several back
                // actions. The tap goes to HybridCore's current page, which need not be this
                // activity.
                v.setEnabled(false);
                Object objPage = HybridCore.getInstance().getPageManager().getCurrentPage();
                if (objPage != null && objPage instanceof IHybridPage) {
                    ((IHybridPage) objPage).onBackButtonClicked(v);
                }

                final View view = v;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 300);
            }


        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview mode exits for good: it clears the debug key and disables debugging,
                // removes the key's page manager and clears its pages, and marks exitPending so
                // the exit animation plays. Otherwise the keyboard is hidden and the task is moved
                // to the back without being destroyed.
                HybridCore.getInstance().exitXUIMode();
                if (GmuManager.getInstance().getPreviewStatus()) {
                    if (LMAJSCoreManager.getInstance().isDebugMode()) {
                        LMAJSCoreManager.getInstance().setDebugKey(null);
                        LMAJSCoreManager.getInstance().getDebugManager().setEnabled(false);
                    }
                    GmuManager.getInstance().setPreviewStatus(false);
                    exitPending = true;

                    XUIPageManager xuiPageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
                    if (xuiPageManager != null) {
                        xuiPageManager.clearAllPages();
                    }

                } else {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    moveTaskToBack(true);/*app退后台，不销毁 */
                }
                overridePendingTransition(
                        R.anim.hlma_miniapp_hold,
                        R.anim.hlma_miniapp_exit);


            }
        });
        // The back button is shown only when the page manager holds more than one page, so the
        // first page has none.
        if (HybridCore.getInstance().getPageManager().getPageCount() > 1) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        miniAppContext.loadAppCss(LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey));
        // Tells the JS thread which page to render. The path goes through JSONObject.quote, so
        // "/index" becomes "\"/index\"" in the script, and the page id is placed between single
        // quotes.
        jsBridge.loadUrl("__thread__.triggerEvent('navigate',{path:" + JSONObject.quote(pagePath) + ",pageId:'" + mPageId + "'})");
    }

    /**
     * Rebuilds this page in place with a new context and web view, releasing the old context
     * first. It reuses startUrl, pagePath and mPageId. Button listeners, page registration and the
     * app state listener from onInitPage are left as they are, and only the web view's key
     * listener is set again.
     */
    public void reloadMiniapp() {
        if (miniAppContext != null) {
            miniAppContext.release();
            miniAppContext = null;
        }
        miniAppContext = new LMAContext();
        miniAppContext.setMiniAppKey(miniAppKey);
        miniAppContext.bindPage(this, null);
        LMAView lmaView = new LMAView();
        lmaView.setContext(miniAppContext);

        webView = lmaView.getWebView();//创建webView

        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setUrl(startUrl);//设置url到模版中
        pageDetail.setPageId(mPageId);
        miniAppContext.setPageDetail(pageDetail);

        // The content view is emptied first, so only the new web view remains in it.
        if (mLayout.getContent() != null) {
            mLayout.getContent().removeAllViews();
            mLayout.getContent().addView(lmaView.getContentView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        webView.addJavascriptInterface(this, "callnativemethod");
        if (!TextUtils.isEmpty(parseUrlfromGmu())) {
            loadUrl(startUrl);/*获取模板并加载到webView当中*/
        }

        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
                    if (getHeader() != null) {
                        onBackButtonClicked(getHeader().getBackBtn());
                    }

                    return true;
                }

                return false;
            }
        });
        miniAppContext.loadAppCss(LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey));
        jsBridge.loadUrl("__thread__.triggerEvent('navigate',{path:" + JSONObject.quote(pagePath) + ",pageId:'" + mPageId + "'})");
    }

    /**
     * Returns the cached startUrl if there is one. Otherwise it composes a URL from the
     * "startPage" input parameter and mGmuConfig and caches it. It returns null when there is no
     * input parameter or composeUrl gives null.
     */
    public String parseUrlfromGmu() {
        if (!TextUtils.isEmpty(startUrl)) {
            return startUrl;
        }
        String url = null;
        if (mInputParam == null) {
            return null;
        }
        String startPage = mInputParam.optString("startPage"); //小程序启动页面
        url = webView.composeUrl(startPage, mGmuConfig);
        if (url != null) {
            startUrl = url;
            return url;
        }

        return null;
    }


    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        } else {
            startUrl = url;
        }

        if (url.startsWith("file://")) {
            webView.loadUrl(startUrl);
        } else {
            String locationUrl = url.substring(0, url.indexOf("/template.html"));

            String data = GmuUtils.readFileFromAssets(this, "miniapp/template.html");
            webView.loadDataWithBaseURL(locationUrl, data, "text/html", "utf-8", null);
        }

    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From here on, getWindowSize measures the real window instead of reading the stored
        // config.
        attached = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The context exists only after onSetContentView, so XUI mode is re-entered for this key
        // on every resume after creation.
        if (this.miniAppContext != null) {
            HybridCore.getInstance().enterXUIMode(miniAppKey);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells the multi-process API the page paused. A RemoteException is only logged.
        try {
            if (jsBridge != null && jsBridge.getMultiProcessApi() != null) {
                jsBridge.getMultiProcessApi().onPagePause();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every gain of window focus, not only the first.
        if (hasFocus) {
            registerInputDisplayAdapter();
        }
    }

    @Override
    public void finish() {
        super.finish();

        try {
            // Removes the same id string that onInitPage registered.
            if (jsBridge != null && jsBridge.getMultiProcessApi() != null)
                jsBridge.getMultiProcessApi().removePage(miniAppKey, pageClassName + getComponentName().toShortString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (exitPending) {
            overridePendingTransition(
                    R.anim.hlma_miniapp_hold,
                    R.anim.hlma_miniapp_exit);
        }

        // Clearing alive here makes the later onDestroy skip releasing the bridge and the key's
        // page manager. A finished page releases only its own context, receiver and listener.
        alive = false;
        if (miniAppContext != null) {
            miniAppContext.release();
        }

        if (this.ReloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ReloadReceiver);
            this.ReloadReceiver = null;
        }
        removeAPPStateListener(hashCode());

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached when the activity is destroyed without finish, e.g. by the system. The bridge
        // and page manager are then released too, unless the key is empty or "multiload".
        if (alive) {
            if (miniAppContext != null) {
                miniAppContext.release();
            }

            if (!TextUtils.isEmpty(miniAppKey) && !"multiload".equals(miniAppKey)) {
                if (jsBridge != null) {
                    jsBridge.release();
                }
                XUIPageManager xuiPageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
                if (xuiPageManager != null) {
                    xuiPageManager.clearAllPages();
                }

            }
        }

        // The receiver is unregistered only if finish has not already done so and set it to null.
        if (this.ReloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ReloadReceiver);
            this.ReloadReceiver = null;
        }

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
        // Removes the listener registered under this activity's hashCode, the same key
        // setupAppStateListener used.
        removeAPPStateListener(hashCode());
    }

    /**
     * 注册app监听事件，app显示，隐藏
     */
    private void setupAppStateListener() {
        // Registered under hashCode so finish and onDestroy can remove exactly this listener. Each
        // callback acts only when this activity is the current page of the key's page manager, so
        // only the visible page reports hide and show.
        setAPPStateListener(hashCode(), new IAPPStateListener() {
            @Override
            public void onAPPEnterBackground() {

                if (((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(miniAppKey)).getCurrentPage() == LMAActivity.this) {
                    if (jsBridge != null) {
                        jsBridge.loadUrl("__thread__.triggerEvent('onMiniAppHide',{pageid:'" + mPageId + "'})");
                    }
                }
            }

            @Override
            public void onEnterForeground() {
                if (((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(miniAppKey)).getCurrentPage() == LMAActivity.this) {
                    if (jsBridge != null) {
                        // The show event carries the quoted pagePath, a fixed scene value, an
                        // empty query and share ticket, and referrerInfo with the quoted key as
                        // appId and this page id.
                        jsBridge.loadUrl("__thread__.triggerEvent('onMiniAppShow',{path:" + JSONObject.quote(pagePath) + ",scene:'1000',query:{},shareTicket:'',referrerInfo:" + "{appId:" + JSONObject.quote(miniAppKey) + ",extraData:{pageid:'" + mPageId + "'" + "}}})");
                    }
                }

            }
        });
    }


    @Override
    public void onBackButtonClicked(View v) {
        // JS is told about the back step before the base class handles it. The id comes from the
        // context's page detail, which reloadMiniapp rebuilds with the same mPageId.
        jsBridge.loadUrl("__thread__.triggerEvent('navigateBack', {pageId: '" + this.miniAppContext.getPageDetail().getPageId() + "'})");
        super.onBackButtonClicked(v);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes only status bar and control view placement from the new metrics; nav bar
        // visibility stays as applyWindowConfig left it.
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int margin = 0;
        if (screenHeight > screenWidth) {
            if ("custom".equals(navStyle)) {
                setStatusBarHidden(false);
                setImmersiveMode(true);
            } else {
                setStatusBarHidden(false);
            }
            float scale = getResources().getDisplayMetrics().density;
            // Portrait: status bar height plus 12 units, e.g. 72 px plus 36 px = 108 px at density
            // 3.
            margin = getBaseLayout().getStatusBarHeight() + (int) (12 * scale);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            params.setMargins(0, margin, (int) (0 * scale), 0);
            navBarControlView.setLayoutParams(params);
        } else {
            // Landscape hides the status bar whatever navStyle is and moves the controls to 9
            // units from the top and 14 from the right.
            setStatusBarHidden(true);
            float scale = getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            params.setMargins(0, (int) (9 * scale), (int) (14 * scale), 0);
            navBarControlView.setLayoutParams(params);
        }
        // Any open menu is hidden, since the layout it was shown over has changed.
        hideMenu();
    }


    @JavascriptInterface
    public void handleBackButtonEvent(String strData) {
    }


    /**
     * JavascriptInterface calls arrive off the UI thread, so the reload is posted to the web view
     * and runs loadUrl with the current startUrl there.
     */
    @JavascriptInterface
    public void reloadCurrentPage() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadUrl(startUrl);
            }
        });
    }

    @Override
    public boolean isCached() {
        // Always true.
        return true;
    }

    private void notifyPageAppear() {
        // Uses evaluateJavascript above KitKat and a javascript: URL otherwise. The script's
        // try/catch swallows errors when LightJSBridge is missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("try{LightJSBridge.onPageAppear();}catch(e){}", null);
        } else {
            webView.loadUrl("javascript:try{LightJSBridge.onPageAppear();}catch(e){}");
        }
    }

    public JSONObject getWindowSize() {

        // Both flags are 0 for "custom" and 1 otherwise, so a default style subtracts the status
        // bar and the nav bar, and a custom one subtracts neither.
        int showNavBar = "custom".equals(navStyle) ? 0 : 1;
        int statusBarHide = "custom".equals(navStyle) ? 0 : 1;
        int width = 0;
        int height = 0;

        if (this.attached) {
            int[] size = BaseTool.getValidSize(this);
            width = size[0];
            height = size[1];
        } else {
            // Before attachment the stored "realwidth" and "realheight" values must be numeric
            // strings, or Integer.valueOf throws.
            width = Integer.valueOf(HybridCore.getInstance().readConfig("realwidth"));
            height = Integer.valueOf(HybridCore.getInstance().readConfig("realheight"));
        }

        // Width and height are swapped whenever the configuration is not portrait.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            int temp = width;
            width = height;
            height = temp;
        }

        int statusHeight = 0;
        if (statusBarHide == 1) {
            statusHeight = BaseTool.getStatusBarHeight();
            // The status bar height is divided by density and rounded to nearest, e.g. 72 at
            // density 3 gives 24.5, which truncates to 24. A height of 800 then becomes 800 - 24 -
            // 47 = 729.
            statusHeight = (int) (statusHeight / getResources().getDisplayMetrics().density + 0.5);
        }


        height -= statusHeight;
        height -= showNavBar == 1 ? 47 : 0;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("height", (float) height);
            jsonObject.put("width", (float) width);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public void setNavBarTextStyle(String style) {
        // Only "black" and "white" are applied; any other style is ignored. The value is not
        // written to miniAppConfig.
        if ("black".equals(style)) {
            setStausBarTextColor(Color.BLACK);
            getNavigationBar().setTextStyle(style);
            navBarControlView.setTextStyle(style);
        } else if ("white".equals(style)) {
            setStausBarTextColor(Color.WHITE);
            getNavigationBar().setTextStyle(style);
            navBarControlView.setTextStyle(style);
        }
    }

    /**
     * Records a per-page override under pages[pagePath]. It creates or replaces a "pages" value or
     * page entry that is not a JSON object. Only the three nav bar keys are stored; other names
     * are ignored and a null name returns at once. Nothing on screen changes here.
     */
    public void save2MiniAppConfig(String configName, Object value) {
        if (configName == null) {
            return;
        }
        try {
            if (miniAppConfig == null) {
                miniAppConfig = new JSONObject();
            }
            if (!(miniAppConfig.opt("pages") instanceof JSONObject)) {
                miniAppConfig.put("pages", new JSONObject());
            }
            JSONObject pages = miniAppConfig.getJSONObject("pages");
            if (!pages.has(pagePath) || pages.isNull(pagePath) || !(pages.opt(pagePath) instanceof JSONObject)) {
                pages.put(pagePath, new JSONObject());
            }
            JSONObject childConfig = pages.getJSONObject(pagePath);
            switch (configName) {
                case "navigationBarTitleText":
                    childConfig.put("navigationBarTitleText", value);
                    break;
                case "navigationBarBackgroundColor":
                    childConfig.put("navigationBarBackgroundColor", value);
                    break;
                case "navigationBarTextStyle":
                    childConfig.put("navigationBarTextStyle", value);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public LMANavBarLayout getNavigationBar() {
        return navigationBar;
    }

    @Override
    public LMANavBarContorlView getNavBarControlView() {
        return navBarControlView;
    }

    @Override
    public void setNavBarStyle(String style) {
        // Only stores the style. onConfigurationChanged and getWindowSize read it later, and
        // nothing is re-laid out now.
        this.navStyle = style;
    }

    @Override
    public void setOrientation(int type) {
        // The int goes straight to setRequestedOrientation, so it should be an ActivityInfo screen
        // orientation constant.
        this.setRequestedOrientation(type);
    }

    @Override
    public Context getContext() {
        return this;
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

    public void showMenu() {
        // Uses the class from getBridgeClass when one is set. It must have a public no-argument
        // constructor and implement ILMAMenuView, or menuView stays null and the next call tries
        // again. Otherwise LMADefaultMenuView is used. Later calls reattach the existing view.
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getBridgeClass() != null) {
                Class<?> clz = LMAJSCoreManager.getInstance().getBridgeClass();
                try {
                    Object menuClass = clz.newInstance();
                    if (menuClass instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) menuClass;
                        menuView.attachActivity(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menuView = new LMADefaultMenuView();
                menuView.attachActivity(this);
            }
        } else {
            menuView.attachActivity(this);
        }

    }

    /**
     * At most one toast exists at a time; a show request while one is up is ignored.
     */
    LMAToastView toastView;
    /**
     * Created with the constructing thread's looper. Message 1 shows a toast from a JSON payload
     * and message 2 dismisses the current one.
     */
    Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            if (msg.what == 2) {
                if (toastView != null) {
                    toastView.dismiss();
                    toastView = null;
                }
                return;
            }
            if (msg.what == 1 && toastView == null) {
                toastView = new LMAToastView(getActivity());
                JSONObject configJson = (JSONObject) msg.obj;
                String title = configJson.optString("title");
                int duration = configJson.optInt("duration");
                boolean mask = configJson.optBoolean("mask");
                String image = configJson.optString("image");
                // The mask flag is passed negated.
                toastView.show(mLayout,title, !mask,image);
                // Any pending dismissal is replaced with one after "duration" ms. A missing
                // duration reads as 0 and dismisses almost at once.
                if (toastHandler.hasMessages(2)) {
                    toastHandler.removeMessages(2);
                }
                toastHandler.sendEmptyMessageDelayed(2, duration);
            }
        }
    };

    /**
     * 显示toast
     */
    public void showToast(String title, int duration, boolean mask, String image) {
        // A show request not yet handled is dropped, so only the latest request is delivered.
        if (toastHandler.hasMessages(1)) {
            toastHandler.removeMessages(1);
        }
        Message msg = Message.obtain(toastHandler);
        msg.what = 1;
        JSONObject configJson = new JSONObject();
        try {
            configJson.put("title", title);
            configJson.put("duration", duration);
            configJson.put("mask", mask);
            configJson.put("image", image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = configJson;
        toastHandler.sendMessage(msg);
    }

    /**
     * 隐藏 toast
     */
    public void hideToast() {
        // Cancels any scheduled dismissal and dismisses right away through the same handler.
        if (toastHandler.hasMessages(2)) {
            toastHandler.removeMessages(2);
        }
        toastHandler.sendEmptyMessage(2);
    }
}
