/*
 * A lazily created process-wide singleton. init must run first, from the Application, before
 * getContext, AppConfig or the local store work. Its lifecycle callbacks keep mCurrentActivity on
 * the last created or resumed activity. They also count started activities and tell the registered
 * callbacks on the 0-to-1 and 1-to-0 changes. The XUI key decides which page manager
 * getPageManager returns: entering with a key creates that mini app's manager once and reuses it
 * later, and exiting falls back to the app's own manager while keeping the mini app's.
 */
package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.wellebex.gmubase.Interface.IAppPreviewLogManager;
import com.wellebex.gmubase.Interface.ILightStorageManager;
import com.wellebex.gmubase.storage.LightStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app Context, the page manager of the app and those of the open mini apps (XUI mode),
 * the list of known mini apps, and the current activity with the app's foreground state.
 */
public class HybridCore {
    private static HybridCore sInstance;

    /**
     * GmuManager adds an empty entry, keyed by the mini app's start page, the first time such a
     * page opens.
     */
    public static class MiniAppInfo {
        public String url;
        public String offlineWidgetId;
    }

    public interface IAppStateCallback {
        void onActivated();

        void onDeactivated();
    }

    private Context mContext;
    private Activity mCurrentActivity;
    /**
     * Activities started but not yet stopped. For example: A starts (0 to 1, onActivated), B
     * starts (2), A stops (1), B stops (0, onDeactivated).
     */
    private int mStartedActivities;
    private String mXUIKey;
    private final PageManager mPageManager = new PageManager();
    private final Map<String, XUIPageManager> mMiniAppPageManagers = new HashMap<>();
    private final Map<String, MiniAppInfo> mMiniAppList = new HashMap<>();
    private final List<IAppStateCallback> mAppStateCallbacks = new ArrayList<>();

    public static synchronized HybridCore getInstance() {
        if (sInstance == null) sInstance = new HybridCore();
        return sInstance;
    }

    public void init(Application app) {
        // The application context is kept, so no activity is held through it.
        mContext = app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { mCurrentActivity = a; }
            public void onActivityStarted(Activity a) {
                // A copy of the list is iterated, so a callback may register or unregister during
                // the dispatch.
                if (mStartedActivities++ == 0) for (IAppStateCallback c : new ArrayList<>(mAppStateCallbacks)) c.onActivated();
            }
            public void onActivityResumed(Activity a) { mCurrentActivity = a; }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) {
                if (--mStartedActivities == 0) for (IAppStateCallback c : new ArrayList<>(mAppStateCallbacks)) c.onDeactivated();
            }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            // Cleared only when the destroyed activity is still the current one, so a newer
            // current activity is kept.
            public void onActivityDestroyed(Activity a) { if (mCurrentActivity == a) mCurrentActivity = null; }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void registerAppStateCallbacks(IAppStateCallback callback) {
        // Duplicates are allowed: a callback added twice is called twice, and each remove takes
        // out one occurrence.
        mAppStateCallbacks.add(callback);
    }

    public void unregisterAppStateCallbacks(IAppStateCallback callback) {
        mAppStateCallbacks.remove(callback);
    }

    /** The page manager of the mini app in XUI mode, else the app's own. */
    public PageManager getPageManager() {
        // If the key has no manager in the map, the app's own manager is returned.
        XUIPageManager xui = mXUIKey == null ? null : mMiniAppPageManagers.get(mXUIKey);
        return xui != null ? xui : mPageManager;
    }

    public void enterXUIMode(String key) {
        mXUIKey = key;
        // Re-entering with a known key keeps its existing manager.
        if (!mMiniAppPageManagers.containsKey(key)) mMiniAppPageManagers.put(key, new XUIPageManager());
    }

    public void exitXUIMode() {
        // The mini app's manager stays in the map.
        mXUIKey = null;
    }

    public boolean isMiniAppMode() {
        return mXUIKey != null;
    }

    public String getCurretnXUIKey() {
        return mXUIKey;
    }

    public Map<String, XUIPageManager> getMiniAppPageManagers() {
        return mMiniAppPageManagers;
    }

    public Map<String, MiniAppInfo> getMiniAppList() {
        return mMiniAppList;
    }

    public String readConfig(String key) {
        // Reads the SharedPreferences settings, which are separate from the scoped store.
        return AppConfig.getConfig(key);
    }

    private static LightStorageManager sLightStorageManager;
    private static IAppPreviewLogManager sAppPreviewLogManager;

    /** The local store (preview logs, scoped values), opened on first use. */
    public static synchronized ILightStorageManager getLightStorageManager() {
        // Returns null before init; creation is tried again on each call until the context is set.
        if (sLightStorageManager == null && getInstance().mContext != null) sLightStorageManager = new LightStorageManager(getInstance().mContext);
        return sLightStorageManager;
    }

    public static IAppPreviewLogManager getAppPreviewLogManager() {
        return sAppPreviewLogManager;
    }

    /**
     * Static, so it is shared by the whole process and not tied to the instance.
     */
    public static void setAppPreviewLogManager(IAppPreviewLogManager manager) {
        sAppPreviewLogManager = manager;
    }

    /** The value kept under {@code key} in {@code scope} of the local store, else {@code defaultValue} as text. */
    public String readConfig(String key, ILightStorageManager.Scope_type scope, Object defaultValue) {
        // With no store or no stored value, the default is returned as text: 5 gives "5", and a
        // null default gives null.
        String value = getLightStorageManager() == null ? null : sLightStorageManager.read(key, scope);
        return value != null ? value : defaultValue == null ? null : String.valueOf(defaultValue);
    }
}
