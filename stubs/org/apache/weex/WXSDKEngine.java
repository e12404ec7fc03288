// Stand-in for the Weex SDK's WXSDKEngine (no native renderer): keeps the registered modules and components.
package org.apache.weex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.apache.weex.appfram.navigator.IActivityNavBarSetter;
import org.apache.weex.common.WXException;
import org.apache.weex.common.WXModule;
import org.apache.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    public static final String JS_FRAMEWORK_RELOAD = "js_framework_reload";
    private static final Map<String, String> sCustomOptions = new HashMap<>();
    private static final Map<String, Class<? extends WXModule>> sModules = new HashMap<>();
    private static final Map<String, WXModule> sGlobalModules = new HashMap<>();
    private static final Map<String, Class<? extends WXComponent>> sComponents = new HashMap<>();
    private static InitConfig sConfig;
    private static IActivityNavBarSetter sActivityNavBarSetter;

    /**
     * Kept in this class's own map, which nothing reads; Weex passes custom options on to
     * WXEnvironment.
     */
    public static synchronized void addCustomOptions(String key, String value) {
        sCustomOptions.put(key, value);
    }

    /**
     * Only records the application and config; Weex's initialize also loads its native library and
     * starts the JS framework.
     */
    public static synchronized void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
        sConfig = config;
    }

    public static synchronized boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        sComponents.put(type, clazz);
        return true;
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        return registerModule(moduleName, moduleClass, false);
    }

    /** A global module is one object that every instance shares. */
    public static synchronized boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass, boolean global) throws WXException {
        sModules.put(moduleName, moduleClass);
        sGlobalModules.remove(moduleName);
        if (global) {
            sGlobalModules.put(moduleName, newInstance(moduleClass));
        }
        return true;
    }

    public static synchronized void setActivityNavBarSetter(IActivityNavBarSetter setter) {
        sActivityNavBarSetter = setter;
    }

    public static void reload() {
        reload(WXEnvironment.getApplication(), WXEnvironment.sRemoteDebugMode);
    }

    /** Pages listening for JS_FRAMEWORK_RELOAD render again. */
    public static void reload(Context context, boolean remoteDebug) {
        WXEnvironment.sRemoteDebugMode = remoteDebug;
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(JS_FRAMEWORK_RELOAD));
        }
    }

    static synchronized WXModule getModule(String moduleName) throws WXException {
        WXModule module = sGlobalModules.get(moduleName);
        if (module != null) {
            return module;
        }
        Class<? extends WXModule> moduleClass = sModules.get(moduleName);
        if (moduleClass == null) {
            throw new WXException("module not registered: " + moduleName);
        }
        return newInstance(moduleClass);
    }

    static synchronized Class<? extends WXComponent> getComponentClass(String type) throws WXException {
        Class<? extends WXComponent> clazz = sComponents.get(type);
        if (clazz == null) {
            throw new WXException("component not registered: " + type);
        }
        return clazz;
    }

    private static WXModule newInstance(Class<? extends WXModule> moduleClass) throws WXException {
        try {
            return moduleClass.newInstance();
        } catch (Exception e) {
            throw new WXException("cannot create module " + moduleClass.getName() + ": " + e);
        }
    }
}
