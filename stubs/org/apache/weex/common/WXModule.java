// Stand-in for the Weex SDK's WXModule (no native renderer).
package org.apache.weex.common;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
    private final Map<String, List<JSCallback>> mEventCallbacks = new HashMap<>();

    /** JS listens to this module's event; WXSDKInstance.fireModuleEvent answers it. */
    @JSMethod(uiThread = false)
    public void addEventListener(String eventName, JSCallback callback) {
        // Weex takes a callback id and an options map here, and it also offers
        // removeEventListener.
        getEventCallbacks(eventName).add(callback);
    }

    public List<JSCallback> getEventCallbacks(String eventName) {
        List<JSCallback> callbacks = mEventCallbacks.get(eventName);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mEventCallbacks.put(eventName, callbacks);
        }
        return callbacks;
    }
}
