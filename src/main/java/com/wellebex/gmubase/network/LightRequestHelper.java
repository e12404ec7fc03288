package com.wellebex.gmubase.network;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;

import org.json.JSONObject;

/** What the platform's requests carry: the servers named by flag, the device id. */
public class LightRequestHelper {
    private static final String SERVERS_FILE = "www/qinglight_servers.json";

    /** The server named {@code flag} in assets/www/qinglight_servers.json (no trailing "/"), or "". */
    public static String getFlagServer(String flag) {
        try {
            String text = GmuUtils.readFileFromAssets(HybridCore.getInstance().getContext(), SERVERS_FILE);
            return text == null ? "" : new JSONObject(text).optString(flag);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceUUID() {
        return AppConfig.getDeviceUUID();
    }
}
