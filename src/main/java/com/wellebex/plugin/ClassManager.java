package com.wellebex.plugin;

import com.wellebex.gmubase.utils.LogUtils;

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
}
