/*
 * Answers connectivity questions by asking the system ConnectivityManager, through the HybridCore
 * context, on every call, so nothing is cached. A missing service or no active network reads as
 * disconnected.
 */
package com.wellebex.gmubase.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.wellebex.gmubase.manager.HybridCore;

/** The device's network state. */
public class NetworkManager {
    private static NetworkManager sInstance;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) sInstance = new NetworkManager();
        return sInstance;
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) HybridCore.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWiFiConnected() {
        NetworkInfo info = activeNetwork();
        // Only a connected Wi-Fi network counts, so mobile data gives false even when connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
