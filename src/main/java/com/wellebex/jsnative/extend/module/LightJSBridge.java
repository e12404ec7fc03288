package com.wellebex.jsnative.extend.module;

import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;
import com.wellebex.plugin.ClassManager;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

/** "LightJSBridge": runs a JS API action "<module>.<method>" from a Weex page, answering through LightJSAPICallback. */
public class LightJSBridge extends WXModule {

    @JSMethod(uiThread = true)
    public void call(String action, String params, JSCallback callback) {
        ClassManager.callPlugin(action, params, new LightJSAPICallback(callback, mWXSDKInstance));
    }
}
