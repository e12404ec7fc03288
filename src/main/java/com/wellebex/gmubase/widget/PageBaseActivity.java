/*
 * onCreate takes the page id from the intent, falling back to the class name, and replaces a
 * missing config with a GmuConfig built from null. It then sets a BaseLayout as the content view
 * and registers the app state callback. Next it calls the subclass hook onSetContentView,
 * configures the title bar and its clicks, calls onInitPage, and only then fetches the page
 * manager and adds the page. onResume adds the page again and onDestroy removes it and unregisters
 * the callback. Foreground and background changes fan out to listeners stored under int keys, and
 * most IHybridPage methods default to no-ops for subclasses.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.Interface.IAPPStateListener;
import com.wellebex.gmubase.Interface.ISearchHeaderCallBack;
import com.wellebex.gmubase.listener.APPStateListener;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the platform's page activities: reads the page's GMU config and input params from the
 * intent, builds the BaseLayout (status bar, header, content, footer), registers the page with the
 * page manager and hands app state changes to the listeners pages register.
 */
public abstract class PageBaseActivity extends AppCompatActivity implements IHybridPage {
    /**
     * Intent extra keys: the config and page id are read in onCreate, the title in
     * applyGmuConfigForTitleBar.
     */
    public static final String BUNDLE_KEY_GMU_CONFIG = "bundle_key_gmu_config";
    public static final String BUNDLE_KEY_PAGE_ID = "bundle_key_page_id";
    public static final String BUNDLE_KEY_GMU_TITLE = "bundle_key_gmu_title";

    public interface IBackButtonClick {
        void onClick();
    }

    protected BaseLayout mLayout;
    protected String mPageId;
    protected JSONObject mInputParam;
    protected GmuConfig mGmuConfig;
    /**
     * mIsPage starts true and the other two start false; this class only stores and returns them.
     */
    private boolean mCached, mIsPage = true, mPreLoad;
    /**
     * Set at the end of onCreate and reused by onResume and onDestroy, which skip it while it is
     * null.
     */
    private PageManager mPageManager;
    private IBackButtonClick mBackButtonClick;
    private ISearchHeaderCallBack mSearchHeaderCallBack;
    /**
     * Holds one listener per int key, and a put under a used key replaces the earlier listener;
     * the only values stored are the two listener types the setters accept.
     */
    private final SparseArray<Object> mStateListeners = new SparseArray<>();
    private final HybridCore.IAppStateCallback mAppStateCallback = new HybridCore.IAppStateCallback() {
        public void onActivated() {
            for (int i = 0; i < mStateListeners.size(); i++) {
                Object l = mStateListeners.valueAt(i);
                // Anything that is not an IAPPStateListener is cast to APPStateListener, which
                // holds because only those two types are ever stored.
                if (l instanceof IAPPStateListener) ((IAPPStateListener) l).onEnterForeground();
                else ((APPStateListener) l).onActive();
            }
        }

        public void onDeactivated() {
            for (int i = 0; i < mStateListeners.size(); i++) {
                Object l = mStateListeners.valueAt(i);
                // The same dispatch as onActivated, for going to the background.
                if (l instanceof IAPPStateListener) ((IAPPStateListener) l).onAPPEnterBackground();
                else ((APPStateListener) l).onInActive();
            }
        }
    };

    /**
     * The subclass adds its views to the content frame here, before the title bar is configured
     * and before onInitPage.
     */
    protected abstract void onSetContentView(Context context, ViewGroup content);

    protected abstract void onInitPage();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGmuConfig = getIntent().getParcelableExtra(BUNDLE_KEY_GMU_CONFIG);
        // After this line mGmuConfig is never null, so later calls on it need no null check.
        if (mGmuConfig == null) mGmuConfig = new GmuConfig(null);
        // Falls back to an empty object, so getGMUInputParam does not return null once onCreate
        // has passed here.
        mInputParam = mGmuConfig.getInputParams() != null ? mGmuConfig.getInputParams() : new JSONObject();
        mPageId = getIntent().getStringExtra(BUNDLE_KEY_PAGE_ID);
        // Without a page id extra, every instance of the same class gets the same id.
        if (mPageId == null) mPageId = getClass().getName();
        mLayout = new BaseLayout(this);
        setContentView(mLayout);
        // Registered before the subclass hooks run, and unregistered in onDestroy.
        HybridCore.getInstance().registerAppStateCallbacks(mAppStateCallback);
        onSetContentView(this, mLayout.getContent());
        applyGmuConfigForTitleBar();
        setTitleButtonClickListener();
        onInitPage();
        // after onInitPage, so that a mini-app page joins its mini app's page manager
        mPageManager = HybridCore.getInstance().getPageManager();
        mPageManager.addPage(this);
    }

    /** Applies the GMU config's navigationbar (show, title) and style colours to the header. */
    public void applyGmuConfigForTitleBar() {
        // Setting "show" to false hides the header, and "title" replaces the intent title only
        // when the key is present; for example, an intent title "Home" with {"title":"Orders"}
        // gives "Orders".
        JSONObject bar = mGmuConfig.getNavigationBar();
        String title = getIntent().getStringExtra(BUNDLE_KEY_GMU_TITLE);
        if (bar != null) {
            if (!bar.optBoolean("show", true)) getHeader().setVisibility(View.GONE);
            title = bar.optString("title", title);
        }
        if (title != null) getHeader().setTitle(title);
        int color = mGmuConfig.getStyleColor("navigationbar", "backgroundColor");
        // Integer.MIN_VALUE is read as "no colour set"; any other value colours both the header
        // and the status-bar filler.
        if (color != Integer.MIN_VALUE) {
            getHeader().setBackgroundColor(color);
            mLayout.setStausBarColor(color);
        }
        int textColor = mGmuConfig.getStyleColor("navigationbar", "color");
        if (textColor != Integer.MIN_VALUE) getHeader().setTitleColor(textColor);
        // In onCreate this runs before addPage, so only pages already in the manager count; a
        // count of 0 hides the back button.
        getHeader().getBackBtn().setVisibility(HybridCore.getInstance().getPageManager().getPageCount() > 0 ? View.VISIBLE : View.GONE);
    }

    protected void setTitleButtonClickListener() {
        NavBarLayout header = getHeader();
        // Each header button goes to its overridable click method; back defaults to onBackPressed.
        header.getBackBtn().setOnClickListener(this::onBackButtonClicked);
        header.getLeftBtn1().setOnClickListener(this::onLeft1ButtonClicked);
        header.getLeftBtn2().setOnClickListener(this::onLeft2ButtonClicked);
        header.getRightBtn1().setOnClickListener(this::onRight1ButtonClicked);
        header.getRightBtn2().setOnClickListener(this::onRight2ButtonClicked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate's own addPage.
        if (mPageManager != null) mPageManager.addPage(this);
        pageIn();
    }

    @Override
    protected void onPause() {
        // pageOut runs before super.onPause, while pageIn runs after super.onResume.
        pageOut();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the page and unregistering the callback stop the manager and HybridCore from
        // holding this destroyed activity.
        if (mPageManager != null) mPageManager.removePage(this);
        HybridCore.getInstance().unregisterAppStateCallbacks(mAppStateCallback);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls, such as the one in applyGmuConfigForTitleBar, see the new intent;
        // the config and page id read in onCreate are not read again.
        setIntent(intent);
    }

    /** The page shown in this activity takes the back key (null gives it back to the activity). */
    public void setBackButtonClickListener(IBackButtonClick listener) {
        mBackButtonClick = listener;
    }

    @Override
    public void onBackPressed() {
        // With a listener set, the activity's own back handling, such as finishing, is skipped.
        if (mBackButtonClick != null) mBackButtonClick.onClick();
        else super.onBackPressed();
    }

    public void pageIn() {
    }

    public void pageOut() {
    }

    public BaseLayout getBaseLayout() {
        return mLayout;
    }

    public BaseLayout getmLayout() {
        // The same object as getBaseLayout.
        return mLayout;
    }

    public NavBarLayout getHeader() {
        return mLayout.getHeader();
    }

    public FragmentActivity getActivity() {
        return this;
    }

    public JSONObject getGMUInputParam() {
        return mInputParam;
    }

    public void save2GmuConfig(String key, Object value) {
        // Puts the pair into the config's navigationbar object, creating one when there is none,
        // and stores the result back under "navigationbar".
        mGmuConfig.setValue("navigationbar", put(mGmuConfig.getNavigationBar(), key, value));
    }

    static JSONObject put(JSONObject obj, String key, Object value) {
        try {
            // JSONObject.put changes and returns the same object, and a null value removes the
            // key. It throws for a null key or a non-finite number, and then the original object,
            // possibly null, is returned.
            return (obj == null ? new JSONObject() : obj).put(key, value);
        } catch (Exception e) {
            return obj;
        }
    }

    /** Lays the page under a transparent status bar (true) or below it (false). */
    public void setImmersiveMode(boolean immersive) {
        // With FLAG_TRANSLUCENT_STATUS the window draws under the status bar, so the filler is
        // shown to keep the header below it.
        if (immersive) getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mLayout.getfillEmptyPostionView().setVisibility(immersive ? View.VISIBLE : View.GONE);
    }

    public void setStausBarColor(int color) {
        mLayout.setStausBarColor(color);
        // Colours both the filler, which is seen in immersive mode, and the system status bar.
        getWindow().setStatusBarColor(color);
    }

    /** Dark status bar icons on light colours, light icons on dark ones. */
    public void setStausBarTextColor(int color) {
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Other visibility flags are kept. For example, black (luminance 0) sets
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which asks for dark icons, and white (luminance 1)
        // clears it.
        boolean dark = Color.luminance(color) < 0.5f;
        decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setStatusBarHidden(boolean hidden) {
        if (hidden) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Colours the header and the status bar (a colour text such as "#RRGGBB"). */
    public void setHeaderColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, such as an
        // empty string.
        int c = Color.parseColor(color);
        getHeader().setBackgroundColor(c);
        setStausBarColor(c);
    }

    /** Puts a search field (hint: params.placeholder) with a search button in the header's place. */
    public void initCustomSearchHeader(JSONObject params) {
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // A missing "placeholder" gives an empty hint through optString, and null params give no
        // hint.
        input.setHint(params == null ? null : params.optString("placeholder"));
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView search = new TextView(this);
        search.setText("搜索");
        // The padding is in raw pixels, not dp.
        search.setPadding(24, 0, 24, 0);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The callback is read at click time, so one set after this method still receives
                // searches.
                if (mSearchHeaderCallBack != null) mSearchHeaderCallBack.searchOnClick(input.getText().toString());
            }
        });
        bar.addView(search);
        // This replaces the NavBarLayout in the header container; getHeader still returns the
        // detached bar.
        mLayout.setCustomHeader(bar);
    }

    public void setSearchHeaderContentCallBack(ISearchHeaderCallBack callBack) {
        mSearchHeaderCallBack = callBack;
    }

    /** Resizes the page when the soft keyboard shows. */
    public void registerInputDisplayAdapter() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setAPPStateListener(int key, IAPPStateListener listener) {
        // A key already in use replaces its earlier listener, whichever of the two types it was.
        mStateListeners.put(key, listener);
    }

    public void setAPPStateListener(int key, APPStateListener listener) {
        mStateListeners.put(key, listener);
    }

    public void removeAPPStateListener(int key) {
        mStateListeners.remove(key);
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String id) {
        mPageId = id;
    }

    public Object onMessage(String action, Object obj) {
        // The defaults are no reply to messages, no-op buttons, animation on and no output params.
        return null;
    }

    public void onLeft1ButtonClicked(View btn) {
    }

    public void onLeft2ButtonClicked(View btn) {
    }

    public void onRight1ButtonClicked(View btn) {
    }

    public void onRight2ButtonClicked(View btn) {
    }

    public void onBackButtonClicked(View btn) {
        onBackPressed();
    }

    public boolean isCached() {
        return mCached;
    }

    public void setCached(boolean cached) {
        mCached = cached;
    }

    public void setIsPage(boolean b) {
        mIsPage = b;
    }

    public boolean isPage() {
        return mIsPage;
    }

    public boolean isPreLoad() {
        return mPreLoad;
    }

    public void setPreLoad(boolean b) {
        mPreLoad = b;
    }

    public boolean isEnableAnimation() {
        return true;
    }

    public Map<String, String> outputParams() {
        return null;
    }

    public void refreshPage() {
        // recreate runs the full lifecycle again, so onDestroy removes the page and callback and
        // the new onCreate registers them again.
        recreate();
    }

    public void close() {
        // finish leads to onDestroy, which takes the page out of its manager.
        finish();
    }

    /**
     * The tab bar callback is ignored here.
     */
    public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
    }
}
