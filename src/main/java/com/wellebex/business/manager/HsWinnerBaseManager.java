/*
 * Opens a GMU route from an activity through the platform's GmuManager. It passes the route, its
 * JSON input params and a Bundle along unchanged, using one shared instance.
 */
package com.wellebex.business.manager;

import android.app.Activity;
import android.os.Bundle;

import com.wellebex.gmubase.manager.GmuManager;

import org.json.JSONObject;

public class HsWinnerBaseManager {
    private static final HsWinnerBaseManager sInstance = new HsWinnerBaseManager();

    public static HsWinnerBaseManager getInstance() {
        return sInstance;
    }

    /** Opens a GMU route with its input params. */
    public void openUrl(Activity activity, String url, JSONObject inputParams, Bundle bundle) {
        GmuManager.getInstance().openGmu(activity, url, inputParams, bundle);
    }
}
