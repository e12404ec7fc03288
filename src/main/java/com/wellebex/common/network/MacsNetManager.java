package com.wellebex.common.network;

/** The app's connections to its servers. */
public class MacsNetManager {
    /** Cancels every request under way. */
    public static void stopNetwork() {
        OkHttpUtils.getClient().dispatcher().cancelAll();
    }
}
