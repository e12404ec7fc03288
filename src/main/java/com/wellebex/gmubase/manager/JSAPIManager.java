package com.wellebex.gmubase.manager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JS API permission gate. The app config "jsapi_permission" ({module: [allowed base-URL prefixes]})
 * restricts a module to those pages; a module it does not name is open to every page.
 */
public class JSAPIManager {
    private static JSAPIManager sInstance;

    public static synchronized JSAPIManager getInstance() {
        if (sInstance == null) sInstance = new JSAPIManager();
        return sInstance;
    }

    /** Whether the page at {@code url} may call the actions of module {@code importPath}. */
    public boolean requestAction(String url, String importPath) {
        try {
            String config = AppConfig.getConfig("jsapi_permission");
            JSONArray allowed = config == null ? null : new JSONObject(config).optJSONArray(importPath);
            if (allowed == null) return true;
            for (int i = 0; i < allowed.length(); i++) {
                if (url != null && url.startsWith(allowed.optString(i))) return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
