/*
 * Forwards each call to a single ILocatable that LocationFactory creates on first use for this
 * Weex instance, and destroys it along with the module.
 */
package com.wellebex.jsnative.extend.module;

import com.wellebex.jsnative.extend.module.location.ILocatable;
import com.wellebex.jsnative.extend.module.location.LocationFactory;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.Destroyable;
import org.apache.weex.common.WXModule;

/** "geolocation": the device's position once, or on every change until clearWatch or the page's end. */
public class GeolocationModule extends WXModule implements Destroyable {
    private ILocatable locatable;

    private ILocatable locatable() {
        // Created lazily, so a page that never asks for a position never builds one.
        if (locatable == null) locatable = LocationFactory.create(mWXSDKInstance);
        return locatable;
    }

    @JSMethod(uiThread = true)
    public void getCurrentPosition(JSCallback success, JSCallback error, String params) {
        locatable().getCurrentPosition(success, error, params);
    }

    @JSMethod(uiThread = true)
    public void watchPosition(JSCallback success, JSCallback error, String params) {
        locatable().watchPosition(success, error, params);
    }

    @JSMethod(uiThread = true)
    public void clearWatch(String watchId) {
        // A clearWatch that comes before any watch still creates the locatable.
        locatable().clearWatch(watchId);
    }

    @Override
    public void destroy() {
        // Skips destroy when nothing was created, so teardown never builds a locatable just to
        // destroy it.
        if (locatable != null) locatable.destroy();
    }
}
