/*
 * Hosts one mini app, chosen by the "lma_key" extra, in a screen with a custom header and a bottom
 * tab bar built from the app's manifest.json. onInitPage takes the start page from mInputParam. It
 * then either loads the JS bridge and the manifest at once, or starts an offline pack sync and
 * waits for the OFFLINE_PACK_UPDATE broadcast to do the same. parseTabBar builds one button per
 * manifest tab and selects tab 0; each later selection goes through beforeTabChange, which opens
 * the tab page with GmuManager and, on success, redraws colors and icons in refreshTabState.
 * Cleanup runs in finish(), or in onDestroy when finish() has not run, and a stored "jumpto"
 * target is applied whenever the window regains focus.
 */
package com.wellebex.miniapp;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMAGMUActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback {
    public static final String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
    /**
     * Static, so a callback passed to setTabBarCallback is shared by every instance of this
     * activity.
     */
    private static FragmentGroup.ITabBarCallback tabBarCallback;
    /**
     * One manifest entry per tab, indexed the same as the tab bar's child buttons; it stays null
     * until parseTabBar runs, which is why finish() and onDestroy check it first.
     */
    private JSONObject[] tabInfos = null;
    /**
     * Sized to the tab count by parseTabBar, with every entry set to null.
     */
    private Object[] tabPages = null;
    private String cacheKey = null;
    /**
     * Stays 0 until a manifest is parsed, so the loops in beforeTabChange, refreshTabState and
     * restoreJumpTarget do nothing before then.
     */
    int tabCount = 0;
    private TextView titleText;
    private ImageView backButton; // 回退按钮
    private ImageView quitButton; // 退出按钮
    private ImageView moreButton; // 更多按钮
    private TextView loadingText; // 加载显示 view

    /**
     * Both defaults are replaced in parseTabBar by the manifest's "selectedColor" and "color", or
     * by that method's fallbacks.
     */
    private int selectedColor = 0xFF838383;
    private int normalColor = 0xFFE81F1F;

    private Handler handler = new Handler();
    /**
     * Index of a tab whose page could not open yet; -1 means none is waiting, and onMessage resets
     * it to -1 after replaying it.
     */
    private int pendingTab = -1;

    /**
     * Set only when this activity loads the bridge itself, and released on teardown.
     */
    ILMAJSBridge jsBridge;
    String miniAppKey = null;
    String packId = null;

    /**
     * Computed in setTitleButtonClickListener: false when LMAJSCoreManager already holds a bridge
     * for miniAppKey, so an earlier session is reused instead of loaded again.
     */
    private boolean needInit = true;
    /**
     * Keeps the bridge and manifest loading in onInitPage to a single run per instance, even if
     * onInitPage is called again.
     */
    private boolean firstLoad = true;
    private TabBarGroup tabGroup;
    /**
     * Starts true; finish() sets it false so that onDestroy skips the cleanup finish() has already
     * done.
     */
    private boolean finished = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resource ids turn off the default opening animation; pageOut sets the exit
        // animation instead.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup layout) {
        // The bottom tab layout goes into the base layout's footer, where getTabBarGroup later
        // finds R.id.framework_tab_bar.
        View.inflate(this, R.layout.hlma_miniapp_bottom, mLayout.getFooter()); // 底部tab区域

        // The full-size loading view covers the content until removeLoadingView runs; if the
        // manifest has no usable "list", it instead shows an error text and stays.
        loadingText = new TextView(context);
        loadingText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setBackgroundColor(Color.WHITE);
        loadingText.setTextColor(0xFF666666);
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        loadingText.setText("初始化中,请稍后......");
        mLayout.addView(loadingText);

        RelativeLayout header = (RelativeLayout) View.inflate(this, R.layout.hlma_miniapp_head, null);
        backButton = (ImageView) header.findViewById(R.id.xui_head_back);
        backButton.setVisibility(View.GONE);
        moreButton = (ImageView) header.findViewById(R.id.xui_head_more);
        quitButton = (ImageView) header.findViewById(R.id.xui_head_quit);
        titleText = (TextView) header.findViewById(R.id.xui_head_title);
        // The inflated header replaces the base layout's default one; the back button starts
        // hidden, and onInitPage shows it when more than one page is open.
        this.getBaseLayout().setCustomHeader(header);
        setImmersiveMode(false);
        // The status bar color and text color are set only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStausBarColor(Color.WHITE);
            setStausBarTextColor(Color.BLACK);
        }
    }

    @Override
    protected void setTitleButtonClickListener() {
        // With no extras, miniAppKey stays null and needInit keeps its default of true.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            miniAppKey = bundle.getString("lma_key");
            if (LMAJSCoreManager.getInstance().getBridge(miniAppKey) != null) {
                needInit = false;
            } else {
                needInit = true;
            }
            // Marks miniAppKey as the current mini app; offlineReceiver compares the key returned
            // by getCurretnXUIKey with miniAppKey before loading.
            HybridCore.getInstance().enterXUIMode(miniAppKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Extras are created when absent so that the flag is always present before the base class
        // handles the new intent.
        bundle.putBoolean("isFromNotifacation",true);
        intent.putExtras(bundle);
        super.onNewIntent(intent);
    }

    @Override
    public void pageIn() {
    }


    @Override
    public void onBackButtonClicked(View v) {
    }

    @Override
    public void pageOut() {
        // Plays the hold and exit animations, the same pair used by the quit button.
        overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
    }


    /**
     * An empty body swallows the system back key, so it neither finishes nor hides this activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onInitPage() {
        // This activity receives the tab group's checked-change events, which arrive in
        // beforeTabChange.
        tabGroup = getTabBarGroup();
        tabGroup.setOnCheckedChangeListener(this);

        IntentFilter debugFilter = new IntentFilter();
        debugFilter.addAction("OFFLINE_PACK_UPDATE");
        debugFilter.addAction("debugRefresh");

        // The receiver is registered before any offline sync is started further down, so the
        // sync's completion broadcast can be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, debugFilter);

        // startPage is stored on the mini app entry, which is assumed to exist for miniAppKey;
        // cast failure or a missing entry would throw here.
        if (mInputParam != null) {
            String startPage = mInputParam.optString("startPage");
            HybridCore.MiniAppInfo info = (HybridCore.MiniAppInfo) HybridCore.getInstance().getMiniAppList().get(miniAppKey);
            info.url = startPage;
            // Example: "abc.vhost.light.com/index.html" gives index 3 and packId "abc"; a start
            // page without that suffix leaves packId null and uses the direct load path.
            int index = startPage.indexOf(".vhost.light.com");
            if (index > -1) {
                packId = startPage.substring(0, index);
                info.offlineWidgetId = packId;
            }
        }

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In preview mode the mini app is torn down: debug mode is switched off and its
                // page manager is removed and cleared. Otherwise the keyboard is hidden and the
                // task is moved back, so the activity and its bridge stay alive.
                HybridCore.getInstance().exitXUIMode();
                if (GmuManager.getInstance().getPreviewStatus()) {
                    if (LMAJSCoreManager.getInstance().isDebugMode()) {
                        LMAJSCoreManager.getInstance().setDebugKey(null);
                        LMAJSCoreManager.getInstance().getDebugManager().setEnabled(false);
                    }

                    XUIPageManager pageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
                    if (pageManager != null) {
                        pageManager.clearAllPages();
                    }

                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    moveTaskToBack(true);
                }
                overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);

            }
        });


        // Reads the page count from HybridCore's shared page manager, not from this activity's own
        // tabs.
        int pageCount = HybridCore.getInstance().getPageManager().getPageCount();

        if (pageCount > 1) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
        }

        // Runs only for a new bridge on the first load of this instance; a reused bridge skips
        // both the direct load and the offline sync.
        if (needInit && firstLoad) {
            if (TextUtils.isEmpty(packId)) {
                jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                loadMiniAppPage(getIntent().getExtras());
            } else {
                // 离线包需先同步更新,更新完成后由广播触发加载
                if (GmuManager.getInstance().getOfflineUpdateManager() != null && !packId.contains("/") && !packId.contains("#")) {
                    // The host name handed to the sync is packId plus the same suffix it was cut
                    // from, and offlineReceiver reads its result under that same key.
                    GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this, packId + ".vhost.light.com");
                }
            }
            // Cleared even when loading waits for the broadcast, so a repeated onInitPage call
            // does not start a second sync.
            firstLoad = false;
        }

    }

    private void loadMiniAppPage(Bundle data) {
        // Once loading starts, the receiver is dropped so that a later update broadcast cannot
        // load the manifest a second time; the null check keeps a second call from unregistering
        // twice.
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }

        String key = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        // An http or https base URL fetches manifest.json over the network; any other base is
        // treated as a local storage path.
        if (key.startsWith("http://") || key.startsWith("https://")) {
            LMAJSCoreManager.getInstance().fetchText(key + "manifest.json", new LMAJSCoreManager.WebDataCallback() {
                @Override
                public void onResult(int statusCode, String text) {
                    // Only status code 1 parses the result; any other code leaves the loading text
                    // on screen.
                    if (statusCode == 1) {
                        parseTabBar(text);
                    }
                }
            });

        } else {
            String manifest = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), key + "/manifest.json");
            parseTabBar(manifest);
        }
    }

    /**
     * Reads "tabBar" from the manifest, applies its three colors, then adds one weighted button
     * per "list" entry and selects tab 0. Each invalid color string is logged and replaced by a
     * fixed fallback: black text, selected 0xff3880ff, white background.
     */
    private void parseTabBar(String text) {
        try {
            JSONObject object = new JSONObject(text);
            JSONObject bar = object.optJSONObject("tabBar");

            String color = bar.optString("color", "#000000");
            try {
                int parsedColor = Color.parseColor(color);
                normalColor = parsedColor;
            } catch (IllegalArgumentException e) {
                LogUtils.e("LMAGMU", e.getMessage());
                normalColor = 0xff000000;
            }
            String selectedColor2 = bar.optString("selectedColor", "#3880ff");
            try {
                int parsedColor = Color.parseColor(selectedColor2);
                selectedColor = parsedColor;
            } catch (IllegalArgumentException e) {
                LogUtils.e("LMAGMU", e.getMessage());
                selectedColor = 0xff3880ff;
            }
            String backgroundColor = bar.optString("backgroundColor", "#ffffff");
            try {
                int parsedColor = Color.parseColor(backgroundColor);
                tabGroup.setBackgroundColor(parsedColor);
            } catch (IllegalArgumentException e) {
                LogUtils.e("LMAGMU", e.getMessage());
                tabGroup.setBackgroundColor(0xffffffff);
            }
            JSONArray list = bar.optJSONArray("list");
            // Returns before removeLoadingView, so the error text stays visible and no tab is
            // checked.
            if (list == null || list.length() == 0) {
                loadingText.setText("Error:页面加载失败,[list]配置项有误!");
                return;
            }

            // With a single tab the footer is hidden, but its button is still created so that tab
            // 0 can be opened.
            if (list.length() == 1) {
                mLayout.getFooter().setVisibility(View.GONE);
            }

            tabCount = list.length();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Each button gets an equal share of the screen width; for example, 1080 px and 4 tabs
            // give 270 px per button.
            int width = dm.widthPixels / tabCount;

            // Both arrays are sized from the list length, which is assumed to match tabCount
            // everywhere later.
            tabInfos = new JSONObject[tabCount];
            tabPages = new Object[tabCount];
            for (int i = 0; i < tabCount; i++) {
                tabPages[i] = null;
                JSONObject item = list.optJSONObject(i);
                tabInfos[i] = item;
                // A list item that is not a JSON object gives null here and throws; the catch
                // below ends the loop early.
                tabInfos[i].put("bundle_key_need_cache", true);
                LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams0.weight = 1.0f;

                TabBarButton tabItem = new TabBarButton(this);

                tabItem.setText(item.optString("text"));

                // Tab 0 is drawn in the selected color because it is the tab checked at the end of
                // this method.
                if (i == 0) {
                    tabItem.setTextColor(selectedColor);
                } else {
                    tabItem.setTextColor(normalColor);
                }
                // Each button gets a fresh id; beforeTabChange maps a checked id back to its tab
                // index by scanning the children in order.
                tabItem.setId(ResUtil.generateId());
                tabItem.setWidth(width);

                tabItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tabItem.setEllipsize(TextUtils.TruncateAt.END);
                tabItem.setGravity(Gravity.CENTER);
                tabItem.setBackgroundColor(0x00);

                tabItem.setPadding(0, 0, 0, 0);
                tabItem.setSingleLine(true);

                tabItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                getTabBarGroup().addView(tabItem, layoutParams0);

                // An animation is attached only when both "type" and "transform" are non-empty.
                if (!TextUtils.isEmpty(item.optString("type")) && !TextUtils.isEmpty(item.optString("transform"))) {
                    getTabBarGroup().setButtonAnimation(i, GMUAnimationUtil.parse(item.optString("transform")));
                }
            }

        } catch (Exception e) {
            // Any failure, such as invalid JSON or a missing "tabBar" object, is only printed;
            // execution then removes the loading view and checks tab 0 with whatever buttons were
            // added.
            e.printStackTrace();
        }
        // Runs after the try block, so it is reached on success and after a caught exception, but
        // not after the early return above.
        removeLoadingView();
        tabGroup.setChecked(0);

    }

    @Override
    public Object onMessage(String message, Object data) {
        // When a login succeeds, the tab whose page open was deferred gets its icons and colors
        // redrawn, and the pending marker is cleared.
        if ("onLoginSuccess".equalsIgnoreCase(message)) {
            if (pendingTab >= 0) {
                refreshTabState(pendingTab);
                pendingTab = -1;
            }
        }
        return null;
    }

    /**
     * Handles the end of the offline pack sync. A non-zero value stored under packId plus the
     * suffix starts loading, but only while this mini app is still the current XUI key. A zero or
     * missing value leaves the loading text shown.
     */
    public BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
                int hasNewVersion = intent.getIntExtra(packId + ".vhost.light.com", 0);
                if (hasNewVersion != 0) {
                    if (HybridCore.getInstance().getCurretnXUIKey().equals(miniAppKey)) {
                        jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
                        Bundle bundle = getIntent().getExtras();
                        loadMiniAppPage(bundle);
                    }
                }
            }
        }
    };

    private void removeLoadingView() {
        // The null check keeps a second call harmless, since the field is cleared after the first
        // removal.
        if (loadingText != null) {
            mLayout.removeView(loadingText);
            loadingText = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        // Tab page keys are rebuilt exactly as in beforeTabChange so the hidden tab pages are
        // removed. After that come the receiver, the bridge and this mini app's page manager.
        super.finish();
        if (tabInfos != null) {
            for (int i = 0; i < tabInfos.length; i++) {
                String text = tabInfos[i].optString("text");
                String tabKey = getClass().getName() + "." + text + i;
                HybridCore.getInstance().getPageManager().removeHiddenPage(tabKey);
            }
        }
        // Tells onDestroy that the cleanup above has already run.
        finished = false;
        if (offlineReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
            offlineReceiver = null;
        }
        if (jsBridge != null) {
            jsBridge.release();
        }
        XUIPageManager pageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
        if (pageManager != null) {
            pageManager.clearAllPages();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 未经 finish() 清理时在此释放资源
        if (finished) {
            // Repeats the cleanup in finish() for a destroy that finish() did not precede.
            if (tabInfos != null) {
                for (int i = 0; i < tabInfos.length; i++) {
                    String text = tabInfos[i].optString("text");
                    String tabKey = getClass().getName() + "." + text + i;
                    HybridCore.getInstance().getPageManager().removeHiddenPage(tabKey);
                }
            }
            if (offlineReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
                offlineReceiver = null;
            }
            if (jsBridge != null) {
                jsBridge.release();
            }
            XUIPageManager pageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
            if (pageManager != null) {
                pageManager.clearAllPages();
            }

        }
        // The keyboard is hidden on every destroy, whichever path did the cleanup.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The lookup is repeated on each call and returns null before the footer layout is inflated.
     */
    public TabBarGroup getTabBarGroup() {
        return (TabBarGroup) findViewById(R.id.framework_tab_bar);
    }

    /**
     * @param position 从0开始索引
     */
    public void switchTab(int position) {
        // Out-of-range positions are ignored, for example 3 when only three buttons exist.
        if (position >= getTabBarGroup().getChildCount() || position < 0) {
            return;
        }
        getTabBarGroup().setChecked(position);
    }


    /**
     * @param beforeTabId 点击前选中的tab的id
     * @param intoTabId   此次点击的tab的id
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    // TabBarButton单机事件,打开tab标签页
    public boolean beforeTabChange(int beforeTabId, int intoTabId) {
        // Finds the tab index for the checked id, opens that tab's page through GmuManager, and
        // redraws the tab bar only when the open returns 0. It returns false on every path.
        int intoTabIndex = -1;
        int status = -1;

        // If the id belongs to none of the first tabCount children, intoTabIndex stays -1 and
        // nothing is opened.
        for (int i = 0; i < tabCount; i++) {
            View button = getTabBarGroup().getChildAt(i);
            if (button.getId() == intoTabId) {
                intoTabIndex = i;
                break;
            }
        }

        if (intoTabIndex != -1) {   // 如果在tab配置项中找到了该tab,开始加载页面
            String title = null;
            title = tabInfos[intoTabIndex].optString("text");

            // This key must be built the same way in finish() and onDestroy, or the hidden tab
            // pages are not removed. For example, text "Home" at index 0 gives
            // "com.wellebex.miniapp.LMAGMUActivity.Home0".
            String keyStr = getClass().getName() + "." + title + intoTabIndex;

            // Example: start page "abc.vhost.light.com/index.html" and page "home" give
            // "abc.vhost.light.com/index.html#home".
            String url = mInputParam.optString("startPage") + "#" + tabInfos[intoTabIndex].optString("page");

            // Checking the tab that is already selected does not reopen its page.
            if (beforeTabId == intoTabId) {
                return false;
            }
            if (getTabBarGroup().getChildAt(intoTabIndex).isSelected()) {
                return false;
            }
            try {
                JSONObject item = new JSONObject();
                // The page is opened inside this activity's content view, under the per-tab key,
                // which lets finish() remove it later.
                item.put("containerId", mLayout.getContent().getId());
                item.put("pageid", keyStr);
                item.put("startPage", url);
                // The "nlb" flag is sent only for the first tab's page.
                if (intoTabIndex == 0) {
                    item.put("nlb", true);
                }
                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_gmu_title", tabInfos[intoTabIndex].optString("text"));
                bundle.putBoolean("bundle_key_need_cache", true);
                bundle.putString("lma_key", miniAppKey);
                bundle.putBoolean("miniapp", true);
                bundle.putString("lmaPageid", tabInfos[intoTabIndex].optString("page"));

                // Status stays -1 when the tab is not found or a JSONException occurs, and then no
                // redraw happens.
                status = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", item, bundle);

                // 需要登录时记下该tab,登录成功后再刷新
                if (status == -12) {
                    pendingTab = intoTabIndex;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (status == 0) {
            refreshTabState(intoTabIndex);

        }
        return false;
    }


    /**
     * @param intoTabId 选中的tab的索引
     */
    private void refreshTabState(int intoTabId) {
        // For the selected tab, "iconSelected" is used, or "icon" when "iconSelected" is empty;
        // every other tab uses "icon". Icon paths are resolved relative to the mini app's base
        // URL.
        final String rootURL = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
        final TabBarGroup tabGroup = getTabBarGroup();
        for (int i = 0; i < tabCount; i++) {
            String iconPath = null;
            View button = tabGroup.getChildAt(i);
            String title = tabInfos[i].optString("text");
            // If a child button is missing, the method returns before the disable loop, so no
            // buttons are disabled.
            if (button == null) return;
            if (i == intoTabId) {
                if (TextUtils.isEmpty(tabInfos[i].optString("iconSelected"))) {
                    if (!TextUtils.isEmpty(tabInfos[i].optString("icon"))) { // 未点中icon加载
                        iconPath = tabInfos[i].optString("icon");
                    }
                } else {
                    iconPath = tabInfos[i].optString("iconSelected");
                }
            } else {
                if (!TextUtils.isEmpty(tabInfos[i].optString("icon"))) {
                    iconPath = tabInfos[i].optString("icon");
                }
            }

            // Text buttons get their title, their color and a 25 dp icon on top. Image buttons
            // only get the "icon" image, sized to the view's current width and height.
            if (button instanceof TabBarButton) {
                TabBarButton item = (TabBarButton) button;
                item.setText(title);

                if (i == intoTabId) {
                    item.setTextColor(selectedColor);
                } else {
                    item.setTextColor(normalColor);
                }

                // If the drawable cannot be loaded, the button keeps its previous icon.
                if (!TextUtils.isEmpty(iconPath)) {
                    Drawable drawable = GmuUtils.getDrawable(getActivity(), rootURL + iconPath);

                    if (drawable != null) {
                        drawable.setBounds(0, 0, GmuUtils.dip2px(getApplicationContext(), 25), GmuUtils.dip2px(getApplicationContext(), 25));
                        item.setCompoundDrawables(null, drawable, null, null);
                    }

                }
            } else if (button instanceof ImageView) {
                iconPath = tabInfos[i].optString("icon");
                if (!TextUtils.isEmpty(iconPath)) {
                    Drawable drawable = GmuUtils.getDrawable(getActivity(), rootURL + iconPath);

                    if (drawable != null) {
                        drawable.setBounds(0, 0, button.getWidth(), button.getHeight());
                        ((ImageView) button).setImageDrawable(drawable);
                    }
                }

            }
        }


        // 短暂禁用tab点击,防止快速重复切换
        for (int i = 0; i < tabCount; i++) {
            // Every button is disabled for 300 ms after a redraw; the runnable re-enables them
            // through the tabGroup it captured.
            View childAt = tabGroup.getChildAt(i);
            childAt.setEnabled(false);
            childAt.setClickable(false);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < tabCount; i++) {
                    View childAt = tabGroup.getChildAt(i);
                    childAt.setEnabled(true);
                    childAt.setClickable(true);
                }
            }
        }, 300);
    }


    @Override
    public void afterTabChanged(FragmentGroup fragmentGroup) {
    }

    @Override
    public void setTabBarCallback(FragmentGroup.ITabBarCallback tabBarCallback) {
        // Writes to the static field, so the last instance to call this decides the stored
        // callback for all instances.
        LMAGMUActivity.tabBarCallback = tabBarCallback;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fragment registered under FRAGMENT_ON_ACTIVITY_RESULT_TAG receives the result first,
        // and then the base class handles it.
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when "gmu/gmu_icon" in the assets holds a file named icon plus ".png"; a
     * listing failure is printed and gives false.
     */
    private boolean hasIconAsset(String icon) {
        try {
            AssetManager assets = getAssets();
            String[] list = assets.list("gmu/gmu_icon");

            for (String name : list) {
                if (name.equals(icon + ".png")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * A null or empty target falls back to the stored "jumpto" preference. A value equal to the
     * bundle URL plus "#" plus a tab's page selects that tab; any other value is opened as a GMU.
     * Every path except a tab match on an explicit target ends with "jumpto" cleared.
     */
    private void restoreJumpTarget(@Nullable String target) {
        SharedPreferences gmu = getSharedPreferences("gmu", MODE_PRIVATE);
        if (TextUtils.isEmpty(target)) {
            if (gmu != null) {
                String aString = gmu.getString("jumpto", "");
                // A stored target that matches a tab clears the preference, selects that tab and
                // returns, so the same value is not read again on the next focus gain.
                if (!TextUtils.isEmpty(aString)) {
                    for (int i = 0; i < tabCount; i++) {

                        if (aString.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabInfos[i].optString("page"))) {
                            gmu.edit().putString("jumpto", "").apply();
                            getTabBarGroup().setChecked(i);
                            return;
                        }
                    }


                    // A stored value that matches no tab is opened directly, and the preference is
                    // then cleared so it is not opened again.
                    GmuManager.getInstance().openGmu(this, aString);
                    SharedPreferences.Editor edit = gmu.edit();
                    edit.putString("jumpto", "");
                    edit.apply();
                }
            }
        } else if (!TextUtils.isEmpty(target)) {
            // An explicit target that matches a tab selects it and returns without touching the
            // preference.
            for (int i = 0; i < tabCount; i++) {
                if (target.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey) + "#" + tabInfos[i].optString("page"))) {
                    getTabBarGroup().setChecked(i);
                    return;
                }
            }
            GmuManager.getInstance().openGmu(this, target);
        }

        // Reached after opening an unmatched explicit target, after an empty stored value, or
        // after the stored-value path has already cleared the preference.
        SharedPreferences.Editor edit = gmu.edit();
        edit.putString("jumpto", "");
        edit.apply();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            restoreJumpTarget(null);
        }
    }
}
