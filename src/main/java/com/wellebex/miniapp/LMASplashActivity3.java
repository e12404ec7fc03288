/*
 * Hosts a tabbed mini-app page in an Android activity: it builds a custom navigation bar and a
 * loading splash, finds the app's manifest, and turns its tabBar section into one TabBarButton per
 * tab. Control moves from onInitPage to loadManifest, either at once or after an offline-pack
 * broadcast, then to applyTabBarConfig. That method fills tabConfigs and checks tab 0, and
 * beforeTabChange then opens each tab's page through GmuManager. Any failure on that path calls
 * showErrorView, whose HTML page can call back to reloadCurrentPage, which checks tab 0 again.
 * Cleanup of hidden tab pages, receivers and the bridge happens in finish, or in onDestroy when
 * finish has not run; the isFinishing flag keeps it from running twice.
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
import android.util.TypedValue;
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

public class LMASplashActivity3 extends PageBaseActivity implements FragmentGroup.ITabBarCallback, ILMAPage, ILMASplashPage {
    /**
     * One manifest tab object per tab, indexed like the tab buttons; applyTabBarConfig adds the
     * keys "page", "icon" and "iconSelected", which the tab switching and icon code read later.
     */
    JSONObject[] tabConfigs = null;
    private String lastPath = null;
    /**
     * Number of tabs from the manifest; screen width is split by it for button widths and touch
     * areas, so it is never zero once the config has been applied.
     */
    int tabCount = 0;
    private int selectedColor = 0xFF838383;
    private int normalColor = 0xFFE81F1F;
    /**
     * Handler built on the creating thread, used to delay the splash animation, the re-enabling of
     * tabs and the removal of the old tab click receiver.
     */
    private Handler handler = new Handler();
    TabBarGroup tabBarGroup;
    /**
     * Bridge for this mini-app key, loaded in onInitPage, by the offline receiver or by the JS
     * core bind callback; paused in onPause and released at teardown.
     */
    ILMAJSBridge jsBridge;
    LMALoadingView loadingView;
    LMAErrorView errorView;
    ILMAMenuView menuView;
    private ImageView backIcon;
    private RelativeLayout navBarLeftView;
    private RelativeLayout navBarRightView;
    private Object[] tabPages = null;
    private int tabIndexUnused;
    private String navBarStyle = "default";
    private int orientationCode = -1;
    private boolean landscape = false;
    private LMANavBarLayout navigationBar;
    private TextView titleView;
    private String cachedUrl;
    private String cachedPath;
    LMANavBarContorlView navBarControlView;
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    /**
     * Key read from the "lma_key" intent extra; it indexes the bridge, base URL, manifest config
     * and page manager of this mini-app.
     */
    String miniAppKey = null;
    /**
     * Host prefix of the start page when it points at an offline package; empty or null means the
     * manifest is loaded at once.
     */
    String offlineWidgetId = null;
    // tab to refresh once login succeeds, -1 when none
    private int pendingLoginTab = -1;
    private boolean appNotCached = true;
    private boolean initPending = true;
    // stays true until finish() has released the page resources
    private boolean isFinishing = true;
    private static FragmentGroup.ITabBarCallback tabBarCallback;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 and 0 turns off the enter transition so the splash shows without an animation.
        this.overridePendingTransition(0,0);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup contentView) {
        // Inflates the bottom layout into the footer; getTabBarGroup later finds the tab bar in it
        // by its id.
        View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter());
        navigationBar = new LMANavBarLayout(context);
        titleView = navigationBar.getTitleView();
        backIcon = navigationBar.getBackIcon();
        // The back icon starts hidden; onInitPage shows it when the page manager holds more than
        // one page.
        backIcon.setVisibility(View.GONE);
        // The base header is hidden and the custom navigation bar takes its place, so the title
        // and back icon come from LMANavBarLayout.
        getBaseLayout().getHeader().setVisibility(View.GONE);
        getBaseLayout().setCustomHeader(navigationBar);

        navBarControlView = new LMANavBarContorlView(context);
        navBarLeftView = navBarControlView.getLeftView();
        navBarRightView = navBarControlView.getRightView();
        RelativeLayout.LayoutParams navBarControlViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        navBarControlViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        navBarControlViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The control view sits at the top right, 12dp below the status bar; with density 3 and a
        // 72px status bar the top margin is 36 + 72 = 108px, and the right margin works out to 0.
        float defaultMargin = 12.0f * getResources().getDisplayMetrics().density;
        float endMargin = 0.0f * getResources().getDisplayMetrics().density;
        navBarControlViewLayoutParams.setMargins(0, ((int) defaultMargin) + getBaseLayout().getStatusBarHeight(), ((int) endMargin), 0);
        setImmersiveMode(false);
        // Dark status bar text needs API 23, so the white bar with black text is set only from
        // Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }
        loadingView = new LMALoadingView(this);

        RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The loading view fills the layout and is added before the control view, so the control
        // view is drawn above it and stays clickable during loading.
        getBaseLayout().addView(loadingView, loadingViewLayoutParams);
        getBaseLayout().addView(navBarControlView, navBarControlViewLayoutParams);
    }

    @Override
    protected void setTitleButtonClickListener() {
        // Reads the mini-app key from the launch intent and switches the hybrid core to this key's
        // mode; with no extras the key stays null.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            miniAppKey = data.getString("lma_key");
            // Records whether a bridge for this key already exists before this page loads its own.
            if (LMAJSCoreManager.getInstance().getBridge(miniAppKey) != null) {
                appNotCached = false;
            } else {
                appNotCached = true;
            }
            HybridCore.getInstance().enterXUIMode(miniAppKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Adds "isFromNotifacation" = true to the incoming intent's extras, creating an empty
        // Bundle when there are none, before the base class handles the intent.
        Bundle data = intent.getExtras();
        if (data == null) {
            data = new Bundle();
        }
        data.putBoolean("isFromNotifacation", true);
        intent.putExtras(data);
        super.onNewIntent(intent);
    }

    @Override
    public void pageIn() {

    }

    @Override
    public void pageOut() {
        // Runs the hold and exit animations when the page leaves.
        this.overridePendingTransition(R.anim.hlma_miniapp_hold,R.anim.hlma_miniapp_exit);
    }

    @Override
    protected void onInitPage() {
        // The spinner runs until playSplashAnimation stops it, after the first tab opens, or until
        // showErrorView replaces the content.
        loadingView.startLoading();
        tabBarGroup = getTabBarGroup();
        tabBarGroup.setOnCheckedChangeListener(this);
        // Two local receivers: offlineReceiver waits for the offline pack result and debug
        // refreshes, reloadReceiver reloads from tab 0; finish or onDestroy unregisters both.
        IntentFilter offlineIntentFilter = new IntentFilter();
        offlineIntentFilter.addAction("OFFLINE_PACK_UPDATE");
        offlineIntentFilter.addAction("debugRefresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, offlineIntentFilter);
        IntentFilter reloadIntentFilter = new IntentFilter();
        reloadIntentFilter.addAction("RELOAD_MINIAPP");
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, reloadIntentFilter);

        if (mInputParam != null) {
            // Takes the offline widget id from the start page, the text before the host suffix:
            // "demo.vhost.light.com/index.html" gives "demo". The id is saved on the app info
            // entry for this key, which must be in the mini-app list.
            String startPage = mInputParam.optString("startPage");
            HybridCore.MiniAppInfo info = (HybridCore.MiniAppInfo) HybridCore.getInstance().getMiniAppList().get(miniAppKey);
            info.url = startPage;
            int pos = startPage.indexOf(".vhost.light.com");
            if (pos > -1) {
                offlineWidgetId = startPage.substring(0, pos);
                info.offlineWidgetId = offlineWidgetId;
            }
        }
        navBarLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With more than one page open, only this page finishes; otherwise the menu is
                // hidden first and the hosting activity finishes.
                int pageCount = HybridCore.getInstance().getPageManager().getPageCount();
                if (pageCount > 1) {
                    finish();
                } else {
                    hideMenu();
                    getActivity().finish();
                }
            }
        });
        navBarRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                // If a bridge class is registered, a new instance is made on each click and shown
                // only if it implements ILMAMenuView; otherwise the default menu is used.
                // Reflection errors are printed and no menu appears.
                if (LMAJSCoreManager.getInstance().getBridgeClass() != null) {
                    Class clazz = LMAJSCoreManager.getInstance().getBridgeClass();
                    try {
                        Object object = clazz.newInstance();
                        if (object instanceof ILMAMenuView) {
                            menuView = (ILMAMenuView) object;
                            menuView.show(LMASplashActivity3.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    menuView = new LMADefaultMenuView();
                    menuView.show(LMASplashActivity3.this);
                }
            }
        });
        int pageCount = HybridCore.getInstance().getPageManager().getPageCount();
        if (pageCount > 1) {
            backIcon.setVisibility(View.VISIBLE);
        } else {
            backIcon.setVisibility(View.GONE);
        }
        // initPending makes this setup run once, even though onInitPage may be called again.
        if (initPending) {
            // The bind callback reloads the bridge whenever the JS core binds under this class's
            // simple name.
            LMAJSCoreManager.getInstance().registerBind(this.getClass().getSimpleName(), new ILMAJSCoreBind() {
                @Override
                public void onJSCoreBind(boolean isFirstEntrance) {
                    jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                }
            });
            // With no offline widget, the bridge and manifest load at once. Otherwise a pack sync
            // starts, but only for ids with no "/" or "#", and the offlineReceiver registered
            // above waits for OFFLINE_PACK_UPDATE before loading the manifest.
            if (TextUtils.isEmpty(offlineWidgetId)) {
                jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                loadManifest(getIntent().getExtras());
            } else if (GmuManager.getInstance().getOfflineUpdateManager() != null && !offlineWidgetId.contains("/") && !offlineWidgetId.contains("#")) {
                GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(LMASplashActivity3.this, offlineWidgetId + ".vhost.light.com");
            }
            initPending = false;
        }
    }

    @Override
    public LMANavBarContorlView getNavBarControlView() {
        return navBarControlView;
    }

    /**
     * Reads manifest.json from the mini-app base: over the network with an async callback for
     * http(s) bases, or from storage at once for local bases. Both paths end in applyTabBarConfig.
     */
    private void loadManifest(Bundle bundle) {
        // The offline receiver is removed before loading, so a later pack broadcast does not start
        // a second load.
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        String filePath = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
            String manifest = "manifest.json";
            if (!filePath.endsWith("/")) {
                filePath += "/" + manifest;
            } else {
                filePath += manifest;
            }
            LMAJSCoreManager.getInstance().fetchText(filePath, new ILMAResultCallback<String>() {
                @Override
                public void onCallback(String result, String tag) {
                    // An empty network result shows the error page instead of building tabs.
                    if (TextUtils.isEmpty(result)) {
                        showErrorView();
                    } else {
                        applyTabBarConfig(result);
                    }
                }
            });
        } else {
            String url = filePath + "/manifest.json";
            String result = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), url);
            applyTabBarConfig(result);
        }
    }

    /**
     * Removes the error view and destroys its WebView; does nothing when no error view is present,
     * so any code can call it first.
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
     * Loads the bridge and manifest once the pack update broadcast carries a non-zero int under
     * the widget's host name ("<id>.vhost.light.com"); a missing extra reads as 0 and is ignored.
     */
    public class MyOfflineBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("OFFLINE_PACK_UPDATE".equals(action)) {
                if (intent.getIntExtra(offlineWidgetId + ".vhost.light.com", 0) != 0) {
                    jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                    Bundle bundle = getIntent().getExtras();
                    loadManifest(bundle);
                }
            }
        }
    }

    public MyOfflineBroadcastReceiver offlineReceiver = new MyOfflineBroadcastReceiver();

    /**
     * A RELOAD_MINIAPP broadcast clears the error view and checks tab 0 again through
     * setReloadChecked, then sets this activity back as the check listener.
     */
    public BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RELOAD_MINIAPP".equals(intent.getAction())) {
                removeErrorView();
                tabBarGroup.setReloadChecked(0);
                tabBarGroup.setOnCheckedChangeListener(LMASplashActivity3.this);
            }
        }
    };

    private static String pickStringKey(JSONObject config, String next, String fallback) {
        if (!(config.opt(next) instanceof String)) {
            return fallback;
        }
        return next;
    }

    /**
     * Builds the error page each time, replacing any earlier one. It uses miniapperror.html from
     * the local path when that file exists, or the built-in HTML below. A bridge script is added,
     * and the WebView is placed under the topmost children.
     */
    final void showErrorView() {
        removeErrorView();
        errorView = new LMAErrorView(this);
        WebView webView = errorView.getWebView();
        // The injected script calls window.callnativemethod, so this name must match the one used
        // in callBackStart.
        webView.addJavascriptInterface(new ReloadMiniappInterface(), "callnativemethod");
        String errorStr = null;
        File f = new File(AppConfig.QII_LOCAL_PATH + "miniapperror.html");
        if (f.exists()) {
            errorStr = GmuUtils.getString(AppConfig.QII_LOCAL_PATH + "miniapperror.html");
        } else {
            errorStr = "<!DOCTYPE html><html lang=\"en\"><head>    <meta charset=\"UTF-8\">    <meta name=\"viewport\" content=\"user-scalable=no\">    <title>error</title>    <style type=\"text/css\">        * {            margin: 0;            padding: 0;            text-align: center;        }                .error-image {            width: 40.6%;            margin-top: 45%;        }                .error-title {            font-family: PingFangSC-Medium;            color: #000000;            font-size: 3.75em;            letter-spacing: 0.79px;            margin-top: 5%;        }                .error-message {            font-family: PingFangSC-Regular;            color: #999999;            font-size: 2.75em;            letter-spacing: 0;            margin-top: 5%;        }                .reload-button {            width: 35.6%;            color: #ffffff;            font-size: 2.75em;            margin-top: 8%;            margin-bottom: 8%;            padding: 25px 0;            border-radius: 60px;            background-color: #3880ff;        }    </style></head><body>    <img class=\"error-image\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVgAAAD+CAYAAAB/Xh0HAAAAAXNSR0IArs4c6QAAPztJREFUeAHtfQl4XFd5/rl3Fu22Nsu75D2JYzuxEyckQBwCgQBhS4GWQqFNCy0NLS1pIf393wQoKfBv+S9QqEME/lvKHrYAJcEmwdlsx5vsyHuszZatfV9mub33vPfM3JmRZjTLndG9M+98mXu2b3vPq3Pf+813vq885BApgAJAAaAAVcDREIFYqSoQsKE6FgSAAkABqgIAsDAPgAJAgSJQAADgIvJY5hownPXLjRjO+hVkG/N0nGVTYlAA4wsFsIIF8RygABFgC3IEk/HxIvMy50rY7hcxNmm4+kZI2hlhxs59+NUUxKAAxgdAAaAAUIAUIAawev3wW1bPXyLEcNEvBVovurs/57B10jKFEChQoAB4YAwAggAQAALEoQADWPsDt+cS3pNcvsw5E7ZGJwx3X59hyHPNmFQgABSgOQWIgKw5OGgM/cL+7mUrhBg+j7dEES9f4JhvXjbGDfZIAQJAAQJAAQIAA1j76m0/5KqfMlxf8wACLUv+myMuF7dPo1/l/EwAWkEAKEAAYPl7AAFAAKAAUSAATwJE0S0M1KQACgAFuIIAAyzesw6qZOf4MlcQPubJ6GjGrKRMCgAFgAIEAAZYusOBBfc/d4sQw6UPFGi28HL5PbqhwLG5PNQCAkABoAABgIEzAAzgABCgrgKEAFadFTQIPoQfsqKH70HtqaE1/H/qk+gWBoIABYACBACmTtrqw6hmEEKSRI75O7i6bItQgy1SNKN9nAP+GwIIAAWAAgQAMeZAgN2YD6AAUIAKChgieBbFGM8CyAxKAAVoowAArI1nCi1BAaAAUcAIBQBgjfAUoAAQIA4FDAG+DZJR6IgzoAIoABSgkgIAsLTeA35FlQKM+BWAAJkrAAPYzL2DNBAAUQAoQAUFAGCp8BigDBAgDgUMCb5h7OEJhD7gFygAFAAKUEEBAFgq7gAoAwSIQwEAWOKeAVYAKEAFBQBgqfAYoAwQIA4FyFJgEAIAAaAAUIAAwJbJMwAA5v+/AAA8Aw0AQBQIAMBGoQstgQJAAQIAA2CBBwAFgAJ1pwD1AEY/UBJrftPgY5ANXASMKhRYt9x79+qMwWHIaWgBmdQh4Jltuym3Fgec404HKQLgepmoNVAEKEAVBRC4kjcAvMlmFDI4DYAFAwMFgAKVUYCpgoeRBwWAAkCB+qIAACxp7wGEAQWAArWgAADsIkoBRgEKAAWoowAAbAreQxoIgCgAFGAUAIDle4bwHqQAUaDeFACA5f0ODNz/jV9OQp2AEYQCQAEKKGAAsPAeoABQgDgUMCT4RrEnHKIIUIAqCgiC4FIUSF9l9Yi8AmIRCB/e0kuMc/55LBEnV31ABbAUGBkoQBQggGMXTOumZrnkWfaaaDSSJQhCK8dxjQ6HI0sURbckST5RFL3RaNTD87yHEOLhed7rdDq9hBCv1+sd9Pl8ExzH1ZUCBoMBbQLAwE2QHXRtEfZcGLtI3jt/7snZ1i7/CtIITUAXWYjEsSjGuGIU4yqocgXoaSL5/gTnchwOh1gUFRVFaWLT1rQ1FEVRms5N/0RRTKZ5OsmSJEqyLGE6XbMoikKzEGcyShFpIptcDYqyIZnn6DBZ0ymJsuGFdp+MdR1ixPsYfk4qEAAK2EwBAFhb3bCxF7vrXVHnuHMtNCTtNkUmszAHndKurwX1rkZX76IjnHPiNVqsYHicOULo5vId3d3d7UVFRdHscEX7AgJ7OI7zEEJuRwj1+nw+j9frXRQIBLIEQcjAfy6EEINOp3P29/e7fD6fEeusx+l0VqEfwEq5xfdeEFwe1+zR820Q4YifZxAwMlCgOgoAwKrj/rxeWcxc54+K3BcIIX/EerqmsrLSieu7CJaYcYSQ5UZ8fr+veebMmdqZmZnlCwsL231e7wZZlj0ej6cLAPcUIeTuUChEfD6fY3Jy0hEOh2FNAG/auh5AmuddLpeXEOLBvjnwv4AQcro9bmE+HObmZ9qaRkdHW2AlEFUfA+BkDAUAYGPwsF/mqr84LlxLCPmQy+lwFmHbXSUlJUaAzaauLkPayZ2k18X3Z87MzDwxOTn5bDgcnnC5XO6mpibnihUrFiKy4K6urrnr168vbGpqCs3OzoYIIUP4mmqQJGkW//ZhWXpfR0eHx+l0+rCdkSg/GgqFvIqipTgcjmocCziruI6yU55fsAl27XS5XJ5528m3KSiAHNRoOwXTFfj+r3QuC4b9//XiSy99XfD5HN3d3ZSQ5bgGLPS6tNRWT0tLywscx30lEAjsYRjGJ3AcV1lZGSkpKSFTU1NkdHSUg3umrtyAcYxjEKlrIN3F5X944sSJV71eL/V9WVVVVVxQUEDGx8fJjh07iPHyz9wQaVuLsNdcPq+qqoqixZsOMwI5oNA2SjCdgYNPh8rKyv+J9Xpej7ul8vLyeRzYISOgRifDFEzi7+8PhUKfPXLkyPPf/e53/+Wll17auHnzZvLlL39Zysb8uE7OQ5CumUwmP/PMMx9gGObg58V0U2Zmhg+FQuTGG2+k5gL6j+T8npaWlm278B6xDZyO96oA/BRMZ+CgL0DQLBaLNTMzs1hBh0xcqMht27ZRgDOu7x5sTHfyPH8X1llfffXVf29vb/fu2bMn0tbWRsbwEAd+ht7D/K4AxLD5YnhAibd5dWIsTpML/F60dLLBSFAAKBBSgAH4bGYFt7CR9L7f7RYmQqEQ6e3tpVRS0Fg1vYUNeLNE7wGnw/FUW1vbgVdeeWUWv7STxsZG4nK54kHQIYQQww/d2Yk4ZwiHwzKWmfB4PAsz2EotTL0y7R1ZsCBz8O8ICkj3FzvPBY2xUxjMQL2CEsFU0622ttZF9TgpZ0kNsNZ0DI4HJQRhpyxL30cQDCBb6aBCGnh9LpKXl0cwHa4q6uCeLFRIVUM90Rh6X5nbvbmiooKr6MqlExhi5P4N1l4vVJb2D4DezScA9t4wQ/wLp/AsQmgxEAHLqxKpcX+WL1/+RElJyYswFUYEQbg20Sul05yKJHz1FWHQ6/UdDofj8qlTp/YWFxdTad44Jw4EALjFoNvAzyVxceKMYQGvWF1dTcF6MmfHjh1k586dUtOuXVf+clNT0z8QQg52d3eXb9++ndx17714PoCKRwh4jsqzMjnAblAepQmAKIGp5Wu1swnI99jYWGNHR8ceRYd01spxnB4Bb+Hj4/fu3btPv/rqq02pwIdSAfSD/eLFEdkFAJuG++BKmRyPx9OLvbpHZc/1ONBl+eTkZNu+ffueo+TzpXqdWA/eBrBy6g7IN6mBDtnOQVF1ZawTWJtE7pNU6X858MMcx/3O4/G8qdI5arvsmJycnDl8+PCWHTt2/BLB9hC9A5gwNPR/oWbPFGz4a7EN2ilFyFssg3upxTBiDwAmDvZQfYXDkt/vH6attMLCQnL//feTNY2NV2iLfv3uKQ813iuEkP/CAWC9HDPwVUeixDJmznViQuaXy813E0I+Eg4FsuFeK2boX48QKk0sY5S2feKNoXKVaCVfQgiRU6dOvWZGbYLw0ATqAMmiTzzxBHf7HbfEqCQI8qXbgfUgRplqAAuIJ8/zU8PDw2dj22pUf2hufp5Mj4+RM2fOUL2sE1fvj1GG8jU0rps2tzweT2t/X/+pZctaaDCIJNIM3AAw7t4BGHcfyFaMngwCgKsGgKgrh0U4HPZy6DWDXyrg+G1ubm4yzN00M2N57OzgoHgUUx4X1x2CCgVIbB4oiE4MvcKWn97U5MvKzjZVPwHvLaINbLLKFJzQkAJJaKi9pltaWlyBQIAsX76c3H777aSoqEilmQK239LSQrq6ukh/fz9F6KSvr49cePNN9txdmjpNmLAQWQg9nFM+fPntZhYW5FNwR70I5QVFkLvnb2qNYWcPABcRSvoIWgwjNuomMQproq2SJEVwHXPtK6+8EpiYmFgX21aj/IEDB8KHDh1ieMkiLCkoYPNy53p49hpS6cllJVevNOlc1fJ4WkdHR0Xi6pbVwHo4TqHUIHxN+L7L5XAWpzK5oAAGQJlrHwBgoBWzwMtTBnd2dvJBikulBa7pqXlDQ0NC7y7o9Ho0Uj6/V8/NefEBiktJmIBgj0eFiRnwAdtseG7KUw153jTmDZMl7pxicCuRKNV+nQiKVRgXpyEJ4Y7j2C6dTndm586dv8HXQLulaFk4HPbij5//hQmukRhRRYnI5a25AA1Up+CA9RrKGacz+M27777bX0iYMz09MxiNRJeD3uAXl/f3NzfhTegxnrE2YYy4gvf19RcUFPjNBj+Mw1ygtSUFNF3UlpNG/TH+f7n1rdbI/LPHZFn5QdJxDftn8nk82FcAd4F+/wdlxsfNqJ8gAEBtsaCI7Nq164ZgMEjXYeNiMzc+IeTm2TlCWpqayF133UVGx8ZIITJdFXhIzg6FQoS+ZOzEbAdFry8sLOyc4SkUMf/s3Nw4PkCV2HzIIQiYLcQAKDGNALkK/fB9K+jK74C2YGAL/l/YBJuurq6Wjx075qU7UbxeQVtKqXlDQ0NCQsJxUItTmx19JWf/9N577/2WDOfSeN78paLiUuL3+4nL5YoDOLdKQgij12HSys6rCcIA0W1ITB2QTlGIbh0kKnZX85Gm+8lURi+RmFCcIEayy/bsZNgx+kCHO5R6sWXfWfmntbW1NS2HgIGBgazm5uY3Shx/z3AYaoG7flOH11HQqfUHDhweaGhoEGvxwA4MDAidnZ0db775Zn6tth/aVZcCcDbAGoSRGGCreVFtUDHeEGwYGhra7Pf77+M4XgQHqDppUV/rTUp7hBATE3hUHTDQvvZq9tO9k1XrLYK4AySbZAdIVHi4WtavIuu52Ks72YA4LG7irKOoNXjUfOsIRAebgOWQ6Nve3t6Hnn322WMKk3ZFx/bt2/MEQfh4JBLJSezD5XazV1999XOJ5WbkjI6ODvu4ePKA1KPz97vvvlvZVDIjv6X31OzsrB+ngAoycNWTaCiIsT9isVikEjvrMV2Pe58NCS0UH4WzNwmsD37U31c4nM5vV7AuxTqkkVAo9Mm6wNJEepN4SEF1rtLJKXuax8eT+OkKyqa4KCmbcvhWxE2HT2VsENk/V5vlrLDkhRIWeeUgc6yvYEl0IbgopMt4W//A/v3Lv/Od77SvWrWK3H///cSFoaBj/5SmRAeGhYRfw2AC2WVlZT1YBCiDY4I0OzsbmpqaCiL2OoK4bzx1RsXMFdQzni5dA23QIPnq3Hh4Y34W+oO9t0yJEONHsJLy0go8kBCgLwmdjHmHeEZ+EJii17F4ma27caWwBrsfNhe682aWzBOeqxIMbAF7FnfAkKAd7OzsXIkqbgvO+PmNXIpncNuxnm1q8pKgKQ8J6Zs4TN2VmOfj8NyQui5gX/zxlkJh7h8cDsc94+Pj/KOPPhqimzvp7gxG1vagnlSVbHeAJHaORPWRGuCCAGB/1QqK3WiWJGnr1q1b14HPvG3bto1seeutLXpt/qiBPEg2s+JU2pz4/oGwc3rN1/GY2MLg4OCZc+fOncM2+dJQDzjRL9OYNs8jCIBFSzBZu1BLUzATeEzF1JHnHX51oCDpvb2905FIZCXapTujqKho8kz3mTl01Zvg1tR++NHAwEBQS4OwrdoKSBQjsX0gkUjkyKVLlw7gXBrErmdwNJC8d43R/OdpvDUBCID9Y3oj1FkzEQTBHw6HU9qSubi4eGpiYmIcp8k00nF+iDKKOOG/9be1tTVYSBielZXV4HA4sNsg164DH6iJheME1ORWMCSEN8rzfDgYDM5t3bp1A72dwcHBqUuXLs3TUW+CW4Fym5QwFgTYmEfS7jd8NFXKekQYFz8/Px9BP9AUF4TycFzlJzF9Rf/3wQAHTWWikDH+vbmHf1MtqACxz8DhBwTYAzYlDBdXYsC+1969e895vd53sQxdNCoWFhbGDh48eI4KnPCk65LRTkHA12L9lzZE5nuI3z8yOzs77Pf73ThW4Hi3R9RCvTXH9frexSX0rRh8gNUpwOHU/BXB9AVFLHfu3LkhHA7PY9wFqUwIt+zOh5/jxEO5kbB4DAHRQQAsffSofnUet4FKWI9ztLe3X33wwQf79+zZM0s5Lfo9ZM+3uvRCcAGlIzpyX4yWSlsAOHgA/qxdosv6IGAFhYUloijOkGj8qp3hWvZE0sdCvJPwb8LnNQx0lvWDz5IKM73P/2J1mYK/DkBICwcA32wh5OWmXFDJwPbl+GEVDARBfBOqBT6J3wv0mo5webjKAdv0YGt8OIXwuZI110/VDMnJUvvn5nonsajbTHZIUd9rFnr8ga7XmXXyuMeD74ob9dlA+EIJh7Vfie03w5UDjOpLAcB27r83BFKg2cINaFfxFQr8u5leXlFRQVauXEmOHz9OIpGIGo4FeqT5kVME2fln1YDECwZ4OUwetVpFRUWX6eBnlbCUMcZhTBi3U8jGICftX0ZXA+JBAYDLj00QnrdaqHJXsi3Rl2N7wBJTCrB88tWahv39/TGUIXbloZRBHoi/eoque5cy51r1ykPHjx8/gC+AnCeeeIL8woYWqUpFKxeA+T6knVN7SmDaoA5wRCqhO2+myC+FanIBYO122x+4+AewH3xQbPh8STe1Ohm88k7tKYFugzrAmZhbOtXgSfYm/bhP/3nwTaJP1zK43wVABAiYgLGbRfqXG/RPwbhQAOjB68NeCfNb96VWQyPTWCrBaFABKMCjAACsKwKLnRRmVGFdFQHBVOB/AQAAAP//7VCeAAAABklEQVQDAAWvKRps4SVCAAAAAElFTkSuQmCC\"/>    <p class=\"error-title\">\u6570\u636e\u52a0\u8f7d\u5931\u8d25</p>    <p class=\"error-message\">\u7f51\u7edc\u6216\u670d\u52a1\u5668\u52a0\u8f7d\u8d85\u65f6</p>    <button class=\"reload-button\" onclick=\"ref()\">\u91cd\u65b0\u52a0\u8f7d</button>    <script type=\"text/javascript\">        function ref() {            LightJSBridge.reloadCurrentPage()        }    </script></body></html>";
        }
        if (errorStr != null && errorStr.length() > 0) {
            int end = errorStr.length();
            int pos = errorStr.lastIndexOf("</html>");
            // bridge script injected before </html> so the page can call back into native code
            String callBackStart = "(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();";

            // Puts the script tag right before the last "</html>", so it runs after the page body
            // has been parsed.
            errorStr = errorStr.substring(0, pos) + "<script>" + callBackStart + "</script>" + errorStr.substring(pos, end);
        }
        // With a local file, the base URL points at the local path so relative resources in that
        // HTML resolve there; the built-in page uses a null base.
        if (f.exists()) {
            webView.loadDataWithBaseURL("file://" + AppConfig.QII_LOCAL_PATH + "lightweberror.html", errorStr, "text/html", "charset=UTF-8", null);
        } else {
            webView.loadDataWithBaseURL(null, errorStr, "text/html", "UTF-8", null);
        }
        if (loadingView != null) {
            // The splash fades out first, and the error view goes two below the top: with four
            // children it is added at index 2, with one child at index 0.
            playSplashAnimation();
            RelativeLayout.LayoutParams errorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            getBaseLayout().addView(errorView, getBaseLayout().getChildCount() - 2 > 0 ? getBaseLayout().getChildCount() - 2 : getBaseLayout().getChildCount() - 1, errorViewLayoutParams);
        } else {
            RelativeLayout.LayoutParams errorViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            getBaseLayout().addView(errorView, getBaseLayout().getChildCount() - 1 > 0 ? getBaseLayout().getChildCount() - 1 : 0, errorViewLayoutParams);
        }
    }

    /**
     * Parses the manifest and builds the tab bar. Colors fall back to defaults, one default
     * "/index" tab is used when the list is empty, icon paths are normalized, and tab 0 is checked
     * at the end. Any exception, including malformed JSON, shows the error view.
     */
    private void applyTabBarConfig(String result) {
        String filePath = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        try {
            JSONObject json = new JSONObject(result);
            JSONObject config = json.optJSONObject("config");
            JSONObject tabBar = null;
            if (config != null) {
                tabBar = config.optJSONObject("tabBar");
                // The manifest config is stored under this key for other components to read.
                LMAManifestConfig.putConfig(miniAppKey, config);
            }
            if (tabBar == null) {
                tabBar = new JSONObject();
            }
            String color = tabBar.optString("color", "#000000");
            // Only values starting with '#' reach parseColor: "red" becomes "#000000", and "#zz"
            // fails parsing and falls back to black.
            if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
                color = "#000000";
            }
            try {
                normalColor = Color.parseColor(color);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                normalColor = 0xFF000000;
            }
            color = tabBar.optString("selectedColor", "#3880ff");
            if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
                color = "#3880ff";
            }
            try {
                selectedColor = Color.parseColor(color);
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                selectedColor = 0xFF3880ff;
            }
            color = tabBar.optString("backgroundColor", "#ffffff");
            if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
                color = "#ffffff";
            }
            try {
                tabBarGroup.setBackgroundColor(Color.parseColor(color));
            } catch (Exception e) {
                LogUtils.e("LMAGMU", e.getMessage());
                tabBarGroup.setBackgroundColor(Color.WHITE);
            }
            JSONArray list = tabBar.optJSONArray("list");
            if (list == null || list.length() == 0) {
                list = new JSONArray();
                JSONObject def = new JSONObject();
                def.put("pagePath", "/index");
                list.put(def);

            }
            // A single tab hides the footer, so the tab bar is never shown for one-page apps.
            if (list.length() == 1) {
                mLayout.getFooter().setVisibility(View.GONE);
            }
            tabCount = list.length();
            // Each button gets an equal share of the screen width: 1080px over 4 tabs gives 270px.
            int tabBarButtonWidth = getResources().getDisplayMetrics().widthPixels / tabCount;
            tabConfigs = new JSONObject[tabCount];
            tabPages = new Object[tabCount];
            ArrayList<String> iconPaths = new ArrayList<String>();
            for (int t = 0; t < tabCount; t++) {
                tabPages[t] = null;
                JSONObject tab = list.optJSONObject(t);
                // A list entry that is not an object aborts the whole build and leaves tabConfigs
                // partly filled.
                if (tab == null) {
                    showErrorView();
                    return;
                }
                String page = JOSNUtil.optString(tab, "pagePath").trim();
                if (TextUtils.isEmpty(page)) {
                    page = "/index";
                }
                tab.put("page", page);
                tab.put("icon", tab.optString("iconPath"));
                tab.put("iconSelected", tab.optString("selectedIconPath"));
                tabConfigs[t] = tab;
                if (!TextUtils.isEmpty(filePath) && (filePath.startsWith("http://") || filePath.startsWith("https://"))) {
                    String iconPath = tab.optString("icon");
                    String selectedIconPath = tab.optString("iconSelected");
                    if (!TextUtils.isEmpty(iconPath)) {
                        // Icon paths become relative to the remote base: "./img/a.png" loses "."
                        // then "/" to become "img/a.png", which is both downloaded and stored back
                        // in the config.
                        if (iconPath.startsWith(".")) {
                            iconPath = iconPath.substring(1);
                        }
                        if (iconPath.startsWith("/")) {
                            iconPath = iconPath.substring(1);
                        }
                        iconPaths.add(iconPath);
                        tabConfigs[t].put("icon", iconPath);
                    }
                    if (!TextUtils.isEmpty(selectedIconPath)) {
                        if (selectedIconPath.startsWith(".")) {
                            selectedIconPath = selectedIconPath.substring(1);
                        }
                        if (selectedIconPath.startsWith("/")) {
                            selectedIconPath = selectedIconPath.substring(1);
                        }
                        iconPaths.add(selectedIconPath);
                        tabConfigs[t].put("iconSelected", selectedIconPath);
                    }
                }

                tabConfigs[t].put("bundle_key_need_cache", true);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                TabBarButton button = new TabBarButton(this);
                button.setText(JOSNUtil.optString(tab, "text"));
                // Tab 0 starts with the selected color, matching the setChecked(0) at the end.
                if (t == 0) {
                    button.setTextColor(selectedColor);
                } else {
                    button.setTextColor(normalColor);
                }
                button.setId(ResUtil.generateId());
                button.setWidth(tabBarButtonWidth);
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setGravity(Gravity.CENTER);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setPadding(0, 0, 0, 0);
                button.setSingleLine(true);
                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getTabBarGroup().addView(button, params);
                // A press animation is set only when the tab has both a "type" and a "transform".
                if (!TextUtils.isEmpty(tab.optString("type")) && !TextUtils.isEmpty(tab.optString("transform"))) {
                    getTabBarGroup().setButtonAnimation(t, GMUAnimationUtil.parse(tab.optString("transform")));
                }
                if (t == 0) {
                    // Only the first tab's page decides the launch orientation.
                    applyOrientation(config, page);
                }
            }

            // For remote bases, tab 0 is checked only after the icon download callback, so
            // updateTabIcons finds the files.
            if (!TextUtils.isEmpty(filePath) && (filePath.startsWith("http://") || filePath.startsWith("https://"))) {
                LMAJSCoreManager.getInstance().downloadIcons(iconPaths, filePath, new ILMAResultCallback<Boolean>() {
                    @Override
                    public void onCallback(Boolean result, String tag) {
                        getTabBarGroup().setChecked(0);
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
    public Object onMessage(String event, Object data) {
        // When a login finishes, the tab whose opening returned -12 gets its icons refreshed and
        // the pending index is cleared.
        if ("onLoginSuccess".equalsIgnoreCase(event)) {
            if (pendingLoginTab >= 0) {
                updateTabIcons(pendingLoginTab);
                this.pendingLoginTab = -1;
            }
        }
        return null;
    }

    /**
     * Picks the orientation from window.pageOrientation, defaulting to portrait, where a page
     * entry with "landscape", "portrait" or "auto" wins. "auto" is landscape when the screen is
     * wider than tall, e.g. 1920x1080. The result only ever sets landscape to true.
     */
    private void applyOrientation(JSONObject config, String page) {
        String orientation = "portrait";
        if (config != null) {
            JSONObject window = config.optJSONObject("window");
            if (window != null && window.has("pageOrientation")) {
                orientation = window.optString("pageOrientation");
            }
            JSONObject pages = config.optJSONObject("pages");
            if (pages != null) {
                if (pages.has(page)) {
                    JSONObject pageJson = pages.optJSONObject(page);
                    if (pageJson != null && pageJson.has("pageOrientation")) {
                        String pageOrientation = pageJson.optString("pageOrientation", "");
                        if ("landscape".equals(pageOrientation) || "portrait".equals(pageOrientation) || "auto".equals(pageOrientation)) {
                            orientation = pageOrientation;
                        }
                    }
                }
            }
        }
        if ("landscape".equals(orientation)) {
            landscape = true;
        } else if ("auto".equals(orientation)) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            if (screenHeight < screenWidth) {
                landscape = true;
            }
        }
    }

    /**
     * Stops the spinner, grows the logo container 1.5 times around its center and fades the whole
     * loading view over 500ms. fillAfter keeps it hidden, and after 500ms the layout params are
     * reapplied with alignWithParent set.
     */
    final void playSplashAnimation() {
        if (loadingView != null) {
            loadingView.stopLoading();

            AnimationSet set = new AnimationSet(true);
            set.setFillAfter(true);


            int[] location = new int[2];
            loadingView.getLogoView().getLocationOnScreen(location);

            Animation scaleAnim = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(500);
            scaleAnim.setFillAfter(true);

            Animation alphaAnim = new AlphaAnimation(1.0f,0.0f);
            alphaAnim.setDuration(500);

            float distance = 250 * getResources().getDisplayMetrics().density;
            Animation alphaAnim2 = new TranslateAnimation(0,0,0, - distance);
            alphaAnim2.setDuration(500);
            alphaAnim2.setFillAfter(true);


            set.addAnimation(alphaAnim);
            loadingView.getLogoContainer().startAnimation(scaleAnim);
            loadingView.startAnimation(set);
            handler.postDelayed(new Runnable() {
                public void run() {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                    params.alignWithParent = true;
                    loadingView.getLogoView().clearAnimation();
                    loadingView.setLayoutParams(params);
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enters this key's mode on each resume, so returning from another mini-app switches
        // back.
        HybridCore.getInstance().enterXUIMode(this.miniAppKey);
        // A pending tab switch stored in AppConfig is applied once and then deleted.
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
            // The multi-process API is a cross-process call, which is why a RemoteException is
            // caught here.
            if (this.jsBridge != null && this.jsBridge.getMultiProcessApi() != null) {
                this.jsBridge.getMultiProcessApi().pause();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (this.tabConfigs != null) {
            // Hidden tab pages use the id "<class name>.lmaTab<i>", the same id beforeTabChange
            // builds when opening them.
            for (int i = 0; i < this.tabConfigs.length; i++) {
                if (this.tabConfigs[i] != null) {
                    String pageId = this.getClass().getName() + ".lmaTab" + i;
                    HybridCore.getInstance().getPageManager().removeHiddenPage(pageId);
                }
            }
        }
        // Setting the flag false keeps onDestroy from repeating this cleanup.
        isFinishing = false;
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        if (reloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
            reloadReceiver = null;
        }
        if (jsBridge != null) {
            jsBridge.release();
        }
        // Removes this key's page manager from the shared map and clears its pages.
        XUIPageManager pageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
        if (pageManager != null) {
            pageManager.clearAllPages();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tab click receiver is always dropped here, whether or not finish ran.
        unregisterTabBarClickReceiver();
        // This branch runs only when the activity is destroyed without finish, e.g. by the system.
        if (isFinishing) {
            if (this.tabConfigs != null) {
                for (int i = 0; i < this.tabConfigs.length; i++) {
                    if (this.tabConfigs[i] != null) {
                        String pageId = this.getClass().getName() + ".lmaTab" + i;
                        HybridCore.getInstance().getPageManager().removeHiddenPage(pageId);
                    }
                }
            }
            if (offlineReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
                offlineReceiver = null;
            }
            if (reloadReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
                reloadReceiver = null;
            }
            if (jsBridge != null) {
                jsBridge.release();
            }
            XUIPageManager pageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
            if (pageManager != null) {
                pageManager.clearAllPages();
            }
        }
        // Hides any soft keyboard still tied to this window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go first to the fragment with the shared tag, then to the base class.
        Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public TabBarGroup getTabBarGroup() {
        return (TabBarGroup) findViewById(R.id.framework_tab_bar);

    }

    /**
     * Positions outside 0 to childCount-1 are ignored.
     */
    public void switchTab(int position) {
        int count = this.getTabBarGroup().getChildCount();
        if (position >= count || position < 0) {
            return;
        }
        this.getTabBarGroup().setChecked(position);
    }

    @Override
    public boolean switchTab(String path, boolean animated) {
        if (!TextUtils.isEmpty(path) && this.tabConfigs != null && this.tabConfigs.length > 1) {
            for (int i = 0; i < tabCount; i++) {
                JSONObject conf = this.tabConfigs[i];
                if (conf != null) {
                    if (path.equals(conf.optString("page"))) {
                        if (animated) {
                            switchTab(i);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    @TargetApi(17)
    public boolean beforeTabChange(int checkedId, int newId) {
        int tabIndex = -1;
        for (int i = 0; i < tabCount; i++) {
            // Maps the button id back to its tab index; -1 means the id is not a tab button and
            // nothing opens.
            if (this.getTabBarGroup().getChildAt(i).getId() == newId) {
                tabIndex = i;
                break;
            }
        }
        int success = -1;
        if (tabIndex != -1) {
            String pageId = this.getClass().getName() + ".lmaTab" + tabIndex;
            // The tab URL is the start page plus "#" and the tab page, e.g.
            // "demo.vhost.light.com/index.html#/mine".
            String url = mInputParam.optString("startPage") + "#" + this.tabConfigs[tabIndex].optString("page");
            // Reselecting the current tab is refused.
            if (checkedId == newId || this.getTabBarGroup().getChildAt(tabIndex).isSelected()) {
                return false;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("containerId", mLayout.getContent().getId());
                jsonObject.put("pageid", pageId);
                jsonObject.put("startPage", url);
                // "nlb" is set only for the first tab.
                if (tabIndex == 0) {
                    jsonObject.put("nlb", true);
                }
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_gmu_title", JOSNUtil.optString(this.tabConfigs[tabIndex], "text"));
                bundle.putBoolean("bundle_key_need_cache", true);
                bundle.putString("lma_key", this.miniAppKey);
                bundle.putBoolean("miniapp", true);
                bundle.putString("lmaPageid", this.tabConfigs[tabIndex].optString("page"));
                bundle.putBoolean("hastabbar", tabCount > 1);
                Intent intent = new Intent();
                intent.setAction("TABBAR_CLICK");
                intent.putExtra("pageId", pageId);
                intent.putExtra("index", tabIndex);
                intent.putExtra("path", this.tabConfigs[tabIndex].optString("page"));
                // The click event goes to every TABBAR_CLICK receiver, including the one for the
                // tab being left.
                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
                // The previous receiver still gets the click queued above and is dropped after it.
                final BroadcastReceiver previousReceiver = tabBarClickReceiver;
                if (previousReceiver != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previousReceiver);
                        }
                    });
                }
                tabBarClickReceiver = new TabBarClickReceiver(tabIndex, pageId);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("TABBAR_CLICK");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabBarClickReceiver, intentFilter);
                // openGmu returns 0 on success; -12 leaves the tab pending until onMessage gets
                // onLoginSuccess, and any non-zero code leads to the error view below.
                success = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", jsonObject, bundle);
                if (success == -12) {
                    this.pendingLoginTab = tabIndex;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (success == 0) {
            // In landscape the spinner stops at once and the fade waits 800ms.
            if (this.loadingView != null && landscape) {
                loadingView.stopLoading();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        playSplashAnimation();
                    }
                }, 800);
            } else {
                playSplashAnimation();
            }
            updateTabIcons(tabIndex);
        } else {
            this.showErrorView();
        }
        return false;
    }

    /**
     * Receiver for the currently open tab; beforeTabChange replaces it and onDestroy unregisters
     * it.
     */
    public BroadcastReceiver tabBarClickReceiver;

    final void unregisterTabBarClickReceiver() {
        if (tabBarClickReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabBarClickReceiver);
        }
        tabBarClickReceiver = null;
    }

    /**
     * Sends a tab touch state to the tab page. A status of "\"touchstart\"" (with quotes) maps to
     * "mouseover", and anything else, null included, maps to "mouseout". It also sends the tab's
     * horizontal range and a height of 64/125 of the tab width.
     */
    class TabBarClickReceiver extends BroadcastReceiver {
        int index = 0;
        String pageid = "";

        TabBarClickReceiver(int index, String pageid) {
            this.index = index;
            this.pageid = pageid;
        }

        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            String status = "";
            if ("TABBAR_CLICK".equals(action)) {
                status = intent.getStringExtra("status");
                status = "\"touchstart\"".equals(status) ? "touchstart" : "touchend";
                status = "touchstart".equals(status) ? "mouseover" : "mouseout";
            } else {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                int width = getResources().getDisplayMetrics().widthPixels;
                // Worked example, width 1080 and 3 tabs: unitWidth 360 and unitHeight 184. Tab 0
                // has x 0, so y becomes -1, giving x "0,360" and y "184,0,0". Tab 1 gives
                // "360,720". Tab 2 has x 720, which ends at the edge, so y is 721, giving x
                // "721,1079,1080,720" and y "0,184,0,0".
                int unitWidth = width / tabCount;
                int unitHeight = unitWidth * 64 / 125;
                int x = 0;
                int y = -1;
                if (tabCount > 1) {
                    x = width * index / tabCount;
                }
                if (x == 0) {
                    y = x - 1;
                } else if (x + unitWidth == width) {
                    y = x + 1;
                }
                jsonObject.put("status", status);
                jsonObject.put("tabIndex", index);
                if (y != -1) {
                    jsonObject.put("x", y + "," + ((y + unitWidth) > width ? (width - 1) : (y + unitWidth)) + "," + (x + unitWidth) + "," + x);
                } else {
                    jsonObject.put("x", x + "," + (x + unitWidth));
                }

                jsonObject.put("y", (y != -1 ? "0," : "") + unitHeight + ",0,0");
                LightJSBridge.setPageState(pageid, "tabbar", "Function", "2.0", jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates every tab's text color and icon for the selected position, then locks the tabs for
     * 300ms.
     */
    private void updateTabIcons(int position) {
        String basePath = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        boolean offLine = false;
        if (!TextUtils.isEmpty(basePath)) {
            // Remote apps read icons from the local transfer folder "miniapp/icon" by file name,
            // since downloadIcons fetched them from the base URL.
            if (basePath.startsWith("http://") || basePath.startsWith("https://")) {
                offLine = true;
                basePath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
            }
        }
        final TabBarGroup group = getTabBarGroup();
        for (int i = 0; i < tabCount; i++) {
            View view = group.getChildAt(i);
            String text = JOSNUtil.optString(tabConfigs[i], "text");
            if (view != null) {
                String iconPath = null;
                // The selected tab uses iconSelected only when both icons are set; with only
                // "icon" set it reuses that, and with only iconSelected set it shows no icon.
                if (i == position) {
                    if (TextUtils.isEmpty(tabConfigs[i].optString("iconSelected"))) {
                        if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                            iconPath = tabConfigs[i].optString("icon");
                        }
                    } else {
                        if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                            iconPath = tabConfigs[i].optString("iconSelected");
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(tabConfigs[i].optString("icon"))) {
                        iconPath = tabConfigs[i].optString("icon");
                    }
                }
                if (view instanceof TabBarButton) {
                    TabBarButton button = (TabBarButton) view;
                    button.setText(text);
                    if (i == position) {
                        button.setTextColor(selectedColor);
                    } else {
                        button.setTextColor(normalColor);
                    }
                    if (TextUtils.isEmpty(iconPath)) {
                        button.setCompoundDrawables(null, null, null, null);
                    } else {
                        if (!iconPath.startsWith("/")) {
                            iconPath = "/" + iconPath;
                        }
                        if (offLine) {
                            // Keeps just the file name: "/img/home.png" becomes "/home.png" when
                            // joined to the local icon folder.
                            int pos = iconPath.lastIndexOf("/");
                            if (pos > 0) {
                                iconPath = iconPath.substring(pos);
                            }
                        }
                        Drawable drawable = GmuUtils.getDrawable(getActivity(), basePath + iconPath);
                        if (drawable != null) {
                            // Icons are bounded to 25dp square and drawn above the button text.
                            drawable.setBounds(0, 0, GmuUtils.dip2px(getApplicationContext(), 25), GmuUtils.dip2px(getApplicationContext(), 25));
                            button.setCompoundDrawables(null, drawable, null, null);
                        }
                    }
                } else if (view instanceof ImageView) {
                    // Image-only tabs always load "icon" and size it to the view.
                    if (!TextUtils.isEmpty(iconPath)) {
                        iconPath = tabConfigs[i].optString("icon");
                        if (!iconPath.startsWith("/")) {
                            iconPath = "/" + iconPath;
                        }
                        if (offLine) {
                            int pos = iconPath.lastIndexOf("/");
                            if (pos > 0) {
                                iconPath = iconPath.substring(pos);
                            }
                        }
                        Drawable drawable = GmuUtils.getDrawable(getActivity(), basePath + iconPath);
                        if (drawable != null) {
                            drawable.setBounds(0, 0, view.getWidth(), view.getHeight());
                            ((ImageView) view).setImageDrawable(drawable);
                        }
                    }
                }
            } else {
                // A missing child ends the update before the lock below.
                return;
            }
        }
        // block tab clicks briefly while the new page opens
        for (int i = 0; i < tabCount; i++) {
            // The tabs are disabled so a quick second tap cannot open another page while this one
            // loads; the 300ms runnable enables them again.
            View view = group.getChildAt(i);
            view.setEnabled(false);
            view.setClickable(false);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                for (int i = 0; i < tabCount; i++) {
                    View view = group.getChildAt(i);
                    view.setEnabled(true);
                    view.setClickable(true);
                }
            }
        }, 300);
    }

    /**
     * Exposed to the error page as "callnativemethod". JavaScript calls arrive off the UI thread,
     * so the reload is posted to the main looper before touching views.
     */
    class ReloadMiniappInterface {
        public ReloadMiniappInterface() {
        }

        @JavascriptInterface
        public void reloadCurrentPage() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LMASplashActivity3.this.removeErrorView();
                    tabBarGroup.setReloadChecked(0);
                    tabBarGroup.setOnCheckedChangeListener(LMASplashActivity3.this);

                }
            });
        }
    }

    private boolean hasGmuIconAsset(String name) {
        String assetName = GmuUtils.constructAssetName("gmu/gmu_icon");
        try {
            for (String icon : getAssets().list(assetName)) {
                if (icon.equals(name + ".png")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles a jump target. A null url reads the "jumpto" preference. A target equal to the
     * bundle URL plus "#" plus a tab page checks that tab; any other target opens through
     * GmuManager. The preference is cleared afterwards in each case.
     */
    private void handleJumpTo(@Nullable String url) {
        SharedPreferences preferences = getSharedPreferences("gmu", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(url)) {
            if (preferences != null) {
                String jumpTo = preferences.getString("jumpto", "");
                if (!TextUtils.isEmpty(jumpTo)) {
                    for (int i = 0; i < tabCount; i++) {
                        // Example: with bundle URL B and a tab page "/mine", the stored value
                        // "B#/mine" checks that tab instead of opening a new page.
                        if (jumpTo.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabConfigs[i].optString("page"))) {
                            getTabBarGroup().setChecked(i);
                            preferences.edit().putString("jumpto", "").apply();
                            return;
                        }
                    }

                    GmuManager.getInstance().openGmu(this, jumpTo);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("jumpto", "");
                    edit.apply();
                }
            }
        } else if (!TextUtils.isEmpty(url)) {
            for (int i = 0; i < tabCount; i++) {
                if (url.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabConfigs[i].optString("page"))) {
                    getTabBarGroup().setChecked(i);
                    return;
                }
            }

            GmuManager.getInstance().openGmu(this, url);
        }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("jumpto", "");
        edit.apply();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Pending jumps run each time the window gains focus, after other pages have closed.
            handleJumpTo(null);
        }
    }

    @Override
    public void afterTabChanged(FragmentGroup container) {
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
        // The callback is stored in a static field, so it is shared by all instances of this
        // activity.
        LMASplashActivity3.tabBarCallback = callback;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Portrait shows the status bar (immersive for the "custom" style) and puts the control
        // view 12dp below it. Landscape hides the status bar and uses a 9dp top and 14dp right
        // margin, e.g. 18px and 28px at density 2.
        if (screenHeight > screenWidth) {
            if ("custom".equals(navBarStyle)) {
                this.setStatusBarHidden(false);
                this.setImmersiveMode(true);
            } else {
                this.setStatusBarHidden(false);
            }

            float defaultMargin = 12.0f * getResources().getDisplayMetrics().density;
            int toTopMargin = (int) defaultMargin + getBaseLayout().getStatusBarHeight();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            layoutParams.setMargins(0, toTopMargin, (int) (0.0f * getResources().getDisplayMetrics().density), 0);
            navBarControlView.setLayoutParams(layoutParams);

        } else {
            setStatusBarHidden(true);
            float defaultMargin = 9.0f * getResources().getDisplayMetrics().density;
            int toTopMargin = (int) defaultMargin ;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) navBarControlView.getLayoutParams();
            layoutParams.setMargins(0, toTopMargin, (int) (14.0f * getResources().getDisplayMetrics().density), 0);
            navBarControlView.setLayoutParams(layoutParams);
        }
        hideMenu();
    }

    @Override
    public void applyGmuConfigForTitleBar() {

    }

    @Override
    public void setNavBarStyle(String navBarStyle) {
        this.navBarStyle = navBarStyle;
    }

    public LMALoadingView getLoadingView() {
        return loadingView;
    }

    @Override
    public void setNavBarTextStyle(String navBarTextStyle) {
        // Only "black" and "white" change the status bar and bar text; other values are ignored.
        if ("black".equals(navBarTextStyle)) {
            this.setStausBarTextColor(Color.BLACK);
            getNavigationBar().setTextStyle(navBarTextStyle);
            getNavBarControlView().setTextStyle(navBarTextStyle);
        } else if ("white".equals(navBarTextStyle)) {
            this.setStausBarTextColor(Color.WHITE);
            getNavigationBar().setTextStyle(navBarTextStyle);
            getNavBarControlView().setTextStyle(navBarTextStyle);
        }
    }

    @Override
    public LMANavBarLayout getNavigationBar() {
        return navigationBar;
    }


    @Override
    public void onBackButtonClicked(View view) {
    }

    /**
     * The empty body consumes the back key without closing the page.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setOrientation(int orientation) {
        this.setRequestedOrientation(orientation);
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
        // The first call builds the menu the same way as the right nav button; later calls reuse
        // it.
        if (menuView == null) {
            if (LMAJSCoreManager.getInstance().getBridgeClass() != null) {
                Class clazz = LMAJSCoreManager.getInstance().getBridgeClass();
                try {
                    Object object = clazz.newInstance();
                    if (object instanceof ILMAMenuView) {
                        menuView = (ILMAMenuView) object;
                        menuView.show(LMASplashActivity3.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                menuView = new LMADefaultMenuView();
                menuView.show(LMASplashActivity3.this);
            }
        } else {
            menuView.show(LMASplashActivity3.this);
        }

    }

    public void setCustomMenuView(ILMAMenuView view) {
        menuView = view;
    }

    public ILMAMenuView getCustomMenuView() {
        return menuView;
    }
}
