package com.wellebex.update;

/**
 * Offline packs of H5/JsNative/mini-app pages: "<id>.vhost.light.com" hosts served from a local folder.
 */
public class H5OfflinePackManager {
    private static H5OfflinePackManager sInstance;

    public static synchronized H5OfflinePackManager getInstance() {
        if (sInstance == null) sInstance = new H5OfflinePackManager();
        return sInstance;
    }
}
