/*
 * Contract for debug tooling: initialise, attach a JS bridge, toggle enabled.
 */
package com.wellebex.miniapp.debug;

import com.wellebex.miniapp.ILMAJSBridge;

public interface IDebugManager {
    void init();

    void attachBridge(ILMAJSBridge lmaJSBridge);

    void setEnabled(boolean isOpen);
}
