package com.wellebex.plugin;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

/** Loads plug-in classes by name and calls their methods by reflection; null means it failed. */
public class ClassManager {
    private static final String TAG = "ClassManager";

    public static Class getClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            LogUtils.e(TAG, "no class " + className);
            return null;
        }
    }

    public static Object newInstance(Class cls) {
        if (cls == null) return null;
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            LogUtils.e(TAG, "cannot create " + cls.getName(), e);
            return null;
        }
    }

    /** The method's return value, Boolean.TRUE when a void method ran, null when it could not run. */
    public static Object invoke(Object obj, String methodName, Object[] args, Class[] types) {
        if (obj == null) return null;
        try {
            Object result = obj.getClass().getMethod(methodName, types).invoke(obj, args);
            return result != null ? result : Boolean.TRUE;
        } catch (Throwable e) {
            LogUtils.e(TAG, "cannot invoke " + obj.getClass().getName() + "." + methodName, e);
            return null;
        }
    }

    /**
     * Runs the JS API action "<module>.<method>" of a page with its JSON params: the plug-in found by
     * ClassUtil gets the callback, then the call; 10002 answers bad params, 10000 an action that cannot run.
     */
    public static void callPlugin(String action, String params, IPluginCallback callback) {
        String className = action == null ? null : ClassUtil.getClassFromName(action);
        Object plugin = className == null ? null : newInstance(getClass(className));
        JSONObject args;
        try {
            args = new JSONObject(TextUtils.isEmpty(params) || "null".equals(params) ? "{}" : params);
        } catch (Exception e) {
            callback.sendFailInfoJavascript(null, "10002", "参数格式不正确:" + params);
            return;
        }
        if (plugin == null || invoke(plugin, "setPluginCallback", new Object[]{callback}, new Class[]{IPluginCallback.class}) == null
                || invoke(plugin, action.substring(action.lastIndexOf('.') + 1), new Object[]{args}, new Class[]{JSONObject.class}) == null) {
            callback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
        }
    }
}
