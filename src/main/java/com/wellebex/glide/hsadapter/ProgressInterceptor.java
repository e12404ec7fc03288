/*
 * A static registry from image address to its progress listener. Adding the same address again
 * replaces the earlier listener, and removal drops it.
 */
package com.wellebex.glide.hsadapter;

import java.util.HashMap;
import java.util.Map;

/** The download progress listeners, keyed by image address. */
public class ProgressInterceptor {
    /**
     * Adds and removes lock on the class.
     */
    static final Map<String, ProgressListener> LISTENER_MAP = new HashMap<>();

    public static synchronized void addListener(String url, ProgressListener listener) {
        LISTENER_MAP.put(url, listener);
    }

    public static synchronized void removeListener(String url) {
        LISTENER_MAP.remove(url);
    }
}
