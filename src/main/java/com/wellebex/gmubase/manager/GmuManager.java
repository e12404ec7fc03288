package com.wellebex.gmubase.manager;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.update.H5OfflinePackManager;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Opens GMU routes ("gmu://name?query#pageId"). A route's descriptor (gmu/<name>.gmu, JSON: the class
 * to open and the config, style, navigationbar and inputParams its page reads) comes from the previewed
 * app's folder when one is loaded, else from the assets. An activity is started; a fragment is put into
 * the container named by inputParams.containerId, or hosted alone in a GMUActivity.
 */
public class GmuManager {
    public static final String BUNDLE_KEY_GMU_URL = "bundle_key_gmu_url";
    private static GmuManager sInstance;
    private boolean mPreviewStatus;
    private String mGmuFilePath;

    public static synchronized GmuManager getInstance() {
        if (sInstance == null) sInstance = new GmuManager();
        return sInstance;
    }

    public boolean getPreviewStatus() {
        return mPreviewStatus;
    }

    public void setPreviewStatus(boolean previewStatus) {
        mPreviewStatus = previewStatus;
    }

    public H5OfflinePackManager getOfflineUpdateManager() {
        return H5OfflinePackManager.getInstance();
    }

    /** The previewed app's folder, or null when the app's own GMU files are used. */
    public String getGmuFilePath() {
        return mGmuFilePath;
    }

    /** Reads the GMU files from the previewed app at {@code appPath}; null goes back to the app's own. */
    public void reloadGMUfile(String appPath) {
        mGmuFilePath = appPath;
    }

    /** The descriptor of GMU {@code name}, or null when there is none. */
    public JSONObject loadGmuConfig(String name) {
        try {
            String text = null;
            if (mGmuFilePath != null && new File(mGmuFilePath, "gmu/" + name + ".gmu").exists()) {
                text = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), new File(mGmuFilePath, "gmu/" + name + ".gmu").getPath());
            }
            if (text == null) text = GmuUtils.readFileFromAssets(HybridCore.getInstance().getContext(), "gmu/" + name + ".gmu");
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public GmuConfig getMainGmuConfig() {
        JSONObject main = loadGmuConfig("main");
        return main == null ? null : new GmuConfig(main);
    }

    public int openGmu(Context context, String url) {
        return openGmu(context, url, null, null);
    }

    public int openGmu(Context context, String url, JSONObject inputParams, Bundle bundle) {
        return openGmu(context, url, null, inputParams, bundle);
    }

    /** Returns 0 when the page opened, -1 when the route is unknown or its page cannot open. */
    public int openGmu(Context context, String url, String pageId, JSONObject inputParams, Bundle bundle) {
        try {
            Uri uri = Uri.parse(url);
            JSONObject descriptor = "gmu".equals(uri.getScheme()) ? loadGmuConfig(uri.getHost()) : null;
            if (descriptor == null) {
                LogUtils.e("GmuManager", "no gmu for " + url);
                return -1;
            }
            Class<?> cls = Class.forName(descriptor.getString("class"));
            JSONObject params = descriptor.optJSONObject("inputParams") != null ? descriptor.getJSONObject("inputParams") : new JSONObject();
            for (String key : uri.getQueryParameterNames()) params.put(key, uri.getQueryParameter(key));
            if (inputParams != null) {
                for (Iterator<String> it = inputParams.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, inputParams.get(key));
                }
            }
            descriptor.put("inputParams", params);
            if (pageId == null) pageId = params.has("pageid") ? params.getString("pageid") : uri.getFragment();
            Bundle extras = bundle != null ? new Bundle(bundle) : new Bundle();
            extras.putParcelable(PageBaseActivity.BUNDLE_KEY_GMU_CONFIG, new GmuConfig(descriptor));
            extras.putString(BUNDLE_KEY_GMU_URL, url);
            if (pageId != null) extras.putString(PageBaseActivity.BUNDLE_KEY_PAGE_ID, pageId);
            if (descriptor.optBoolean("miniapp") && !extras.containsKey("lma_key")) {
                // a mini app container is keyed by its start page, with an entry in the mini app list
                String key = params.optString("startPage", url);
                extras.putString("lma_key", key);
                if (!HybridCore.getInstance().getMiniAppList().containsKey(key)) {
                    HybridCore.getInstance().getMiniAppList().put(key, new HybridCore.MiniAppInfo());
                }
            }
            if (Fragment.class.isAssignableFrom(cls)) {
                int containerId = params.optInt("containerId");
                if (containerId != 0 && context instanceof Activity) {
                    showFragment((Activity) context, containerId, pageId != null ? pageId : url, cls, extras);
                    return 0;
                }
                cls = GMUActivity.class;
            } else if (!Activity.class.isAssignableFrom(cls)) {
                return -1;
            }
            Intent intent = new Intent(context, cls).putExtras(extras);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (Exception e) {
            LogUtils.e("GmuManager", "cannot open " + url + ": " + e);
            return -1;
        }
    }

    /** Shows the page {@code tag} in the container, creating it the first time; the other pages there are hidden. */
    private static void showFragment(Activity activity, int containerId, String tag, Class<?> cls, Bundle args) throws Exception {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment target = fm.findFragmentByTag(tag);
        for (Fragment f : fm.getFragments()) {
            if (f != target && f.getId() == containerId) ft.hide(f);
        }
        if (target == null) {
            target = (Fragment) cls.newInstance();
            target.setArguments(args);
            ft.add(containerId, target, tag);
        } else {
            ft.show(target);
        }
        ft.commitNowAllowingStateLoss();
    }
}
