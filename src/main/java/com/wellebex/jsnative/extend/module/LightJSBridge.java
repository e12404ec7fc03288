package com.wellebex.jsnative.extend.module;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.jsnative.extend.module.lightJSBridge.LightJSAPICallback;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.json.JSONObject;

/** "LightJSBridge": runs a JS API action "<module>.<method>" from a Weex page, answering through LightJSAPICallback. */
public class LightJSBridge extends WXModule {

    @JSMethod(uiThread = true)
    public void call(String action, String params, JSCallback callback) {
        LightJSAPICallback pluginCallback = new LightJSAPICallback(callback, mWXSDKInstance);
        String className = action == null ? null : ClassUtil.getClassFromName(action);
        Object plugin = className == null ? null : ClassManager.newInstance(ClassManager.getClass(className));
        JSONObject args;
        try {
            args = new JSONObject(TextUtils.isEmpty(params) || "null".equals(params) ? "{}" : params);
        } catch (Exception e) {
            pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + params);
            return;
        }
        if (plugin == null || ClassManager.invoke(plugin, "setPluginCallback", new Object[]{pluginCallback}, new Class[]{IPluginCallback.class}) == null
                || ClassManager.invoke(plugin, action.substring(action.lastIndexOf('.') + 1), new Object[]{args}, new Class[]{JSONObject.class}) == null) {
            pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
        }
    }
}
