/*
 * Reads positions from every enabled LocationManager provider. getCurrentPosition picks the newest
 * last known fix and makes no new request, while watchPosition registers one listener on all
 * enabled providers under a fresh id. The listener is kept in watchers until clearWatch or destroy
 * removes its updates. Replies are built by result and status, and a SecurityException becomes the
 * no-permission reply.
 */
package com.wellebex.jsnative.extend.module.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Positions from the system's LocationManager: {code:90000, message:"SUCCESS", coords:{latitude,
 * longitude, accuracy, altitude}}; {code:90001, "NO PERMISSION"} or {code:90002, "LOCATION_FAIL"} when none.
 */
public class DefaultLocation implements ILocatable {
    private final WXSDKInstance instance;
    private final Map<String, LocationListener> watchers = new HashMap<>();
    /**
     * Watch ids count up from 1 per instance and are handed to JS as strings.
     */
    private int nextWatchId = 1;

    public DefaultLocation(WXSDKInstance instance) {
        this.instance = instance;
    }

    private LocationManager manager() {
        return (LocationManager) instance.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void getCurrentPosition(JSCallback success, JSCallback error, String params) {
        try {
            Location best = null;
            // Only enabled providers are asked; if none is enabled, best stays null and the
            // LOCATION_FAIL reply is sent.
            for (String provider : manager().getProviders(true)) {
                Location location = manager().getLastKnownLocation(provider);
                // Picks the newest fix by time, e.g. a fix at 1000 ms beats one at 900 ms whatever
                // their accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
            // success is required here, while error is optional and checked for null.
            if (best != null) success.invoke(result(best, null));
            else if (error != null) error.invoke(status(90002, "LOCATION_FAIL"));
        } catch (SecurityException e) {
            if (error != null) error.invoke(status(90001, "NO PERMISSION"));
        }
    }

    @Override
    public void watchPosition(final JSCallback success, JSCallback error, String params) {
        // The id is taken before registering, so a watch that fails still uses up a number.
        final String watchId = String.valueOf(nextWatchId++);
        LocationListener listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // invokeAndKeepAlive keeps the JS callback usable for every later change, and each
                // fix carries its watchId.
                success.invokeAndKeepAlive(result(location, watchId));
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Each enabled provider reports at most once per 1000 ms with no minimum distance, so
            // one watch may hear from several providers.
            for (String provider : manager().getProviders(true)) manager().requestLocationUpdates(provider, 1000, 0, listener);
            // Kept by id so that clearWatch and destroy can later remove the listener's updates.
            watchers.put(watchId, listener);
        } catch (SecurityException e) {
            if (error != null) error.invoke(status(90001, "NO PERMISSION"));
        }
    }

    @Override
    public void clearWatch(String watchId) {
        LocationListener listener = watchers.remove(watchId);
        // An unknown or already cleared id does nothing.
        if (listener != null) manager().removeUpdates(listener);
    }

    @Override
    public void destroy() {
        for (LocationListener listener : watchers.values()) manager().removeUpdates(listener);
        // Clearing the map makes any later clearWatch a no-op.
        watchers.clear();
    }

    private static JSONObject result(Location location, String watchId) {
        JSONObject coords = new JSONObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());
        coords.put("altitude", location.getAltitude());
        // e.g. the first watch yields {code:90000, message:"SUCCESS", coords:{...}, watchId:"1"}.
        JSONObject result = status(90000, "SUCCESS");
        result.put("coords", coords);
        if (watchId != null) result.put("watchId", watchId);
        return result;
    }

    private static JSONObject status(int code, String message) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        return result;
    }
}
