/*
 * Operations LMAContext uses on the per-mini-app bridge it gets from LMAJSCoreManager: registering
 * itself for a page URL, taking that page's pending scripts, sending assignment scripts to
 * loadUrl, and posting work to the looper thread.
 */
package com.wellebex.miniapp;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ILMAJSBridge {
    void loadUrl(String url);

    void injectData(String data, JSONObject object);

    void initContext(String url, LMAContext context);

    /**
     * LMAContext runs each script in the returned list on its view, in list order, and accepts a
     * null or empty list.
     */
    ArrayList<String> getPendingScripts(String app);

    LMAContext getCurrentContext();

    LMAAppLooperThread getLooperThread();

    boolean invokeNative(LMAContext context, String service, String data);

    void release();

    void removePage(String url);

    void dispatchEvent(final LMAJSCoreEvent event);

    LMAInfo getInfo();

    void pause();

    void addCoreObject(LMAJSCoreObject api);

    LMAContext getContext2(String url);

    HSMultiProcessJSAPI getMultiProcessApi();
}
