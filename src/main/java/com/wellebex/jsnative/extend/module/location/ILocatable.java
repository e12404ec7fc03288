package com.wellebex.jsnative.extend.module.location;

import org.apache.weex.bridge.JSCallback;

/** Finds the device's position for the geolocation module. */
public interface ILocatable {
    void getCurrentPosition(JSCallback success, JSCallback error, String params);

    /** Reports each new position (with its watchId) until clearWatch. */
    void watchPosition(JSCallback success, JSCallback error, String params);

    void clearWatch(String watchId);

    /** Ends every watch still running. */
    void destroy();
}
