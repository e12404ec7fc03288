/*
 * Returns a DefaultLocation bound to the given Weex instance as its ILocatable.
 */
package com.wellebex.jsnative.extend.module.location;

import org.apache.weex.WXSDKInstance;

public class LocationFactory {

    public static ILocatable create(WXSDKInstance instance) {
        return new DefaultLocation(instance);
    }
}
