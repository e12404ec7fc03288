package com.wellebex.common.manager;

import android.app.Activity;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;

/** The app's activities, as the platform's page manager holds them. */
public class HsActivityManager {
    private static final HsActivityManager sInstance = new HsActivityManager();

    public static HsActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return HybridCore.getInstance().getCurrentActivity();
    }

    /** Closes every page's activity except the first page's (the main screen). */
    public void clearActivities() {
        PageManager pages = HybridCore.getInstance().getPageManager();
        Activity main = pages.getContainerActivity(pages.getPageAt(0));
        for (int i = pages.getPageCount() - 1; i > 0; i--) {
            Activity activity = pages.getContainerActivity(pages.getPageAt(i));
            if (activity != null && activity != main) activity.finish();
        }
    }
}
