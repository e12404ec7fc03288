package com.wellebex.h5update;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.update.H5OfflinePackManager;

import java.io.File;
import java.util.List;

/**
 * Serves remote pages of a widget ("http(s)://<widgetId>.vhost.light.com/...") from the widget's local
 * pack, and keeps that pack up to date.
 */
public class H5ResourceUpdateSessionManager {
    private static H5ResourceUpdateSessionManager sInstance;

    public static synchronized H5ResourceUpdateSessionManager getInstance() {
        if (sInstance == null) sInstance = new H5ResourceUpdateSessionManager();
        return sInstance;
    }

    /** The widget id of a vhost URI, else null. */
    public String getWidgetIDFromMatchedURI(String uri) {
        String host = H5OfflinePackManager.getInstance().getPackName(uri);
        return host.endsWith(".vhost.light.com") ? H5OfflinePackManager.getInstance().getPackageName(uri) : null;
    }

    /** The local file of the URI in the widget's pack, or null when the pack does not hold it. */
    public String getMatchedUrlFromLoaclFiles(String widgetID, String uri) {
        List<Object> strategy = H5OfflinePackManager.getInstance().getLoadStrategy(uri);
        if (strategy == null || !widgetID.equals(getWidgetIDFromMatchedURI(uri))) return null;
        String path = ((String) strategy.get(1)).substring("file://".length());
        return new File(path).isFile() ? path : null;
    }

    public void startH5ResourceUpdateTask(String widgetID) {
        H5OfflinePackManager.getInstance().syncPackUpdate(HybridCore.getInstance().getContext(), widgetID + ".vhost.light.com");
    }
}
