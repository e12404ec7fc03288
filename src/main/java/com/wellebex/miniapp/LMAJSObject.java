package com.wellebex.miniapp;

/**
 * A Java object bound into JavaScriptCore by LMAJSCoreBridge under {@code path}; the native side calls
 * onInvoke with the JS arguments (as references and as text) when JS calls it.
 */
public class LMAJSObject {
    boolean released;
    long ref;
    String path;

    static void bindRef(LMAJSObject object, long ref) {
        object.ref = ref;
    }

    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
        return 0;
    }
}
