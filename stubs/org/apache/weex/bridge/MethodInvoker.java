// Stand-in for the Weex SDK's MethodInvoker (no native renderer): calls a @JSMethod by name, as the bridge does.
package org.apache.weex.bridge;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.apache.weex.annotation.JSMethod;

import java.lang.reflect.Method;

public class MethodInvoker {

    /**
     * Arguments are converted to the parameter types (a JSCallback argument is passed as a JSCallback).
     * uiThread methods are posted to the main looper and return null; the others run here and return
     * the method's value.
     */
    public static Object invoke(final Object target, String name, JSONArray args) throws Exception {
        for (final Method method : target.getClass().getMethods()) {
            final JSMethod annotation = method.getAnnotation(JSMethod.class);
            if (annotation == null || !method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            final Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                params[i] = parseArgument(types[i], args != null && i < args.size() ? args.get(i) : null);
            }
            if (!annotation.uiThread()) {
                return method.invoke(target, params);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(target, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    private static Object parseArgument(Class<?> type, Object value) {
        if (type == JSCallback.class) {
            return value instanceof JSCallback ? new BridgeCallback((JSCallback) value) : null;
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return JSON.toJSONString(value);
        }
        return JSON.parseObject(value instanceof String ? (String) value : JSON.toJSONString(value), type);
    }

    /** invoke answers once and drops the callback; invokeAndKeepAlive keeps it. */
    private static class BridgeCallback implements JSCallback {
        private final JSCallback mCallback;
        private boolean mDropped;

        BridgeCallback(JSCallback callback) {
            mCallback = callback;
        }

        @Override
        public synchronized void invoke(Object data) {
            if (!mDropped) {
                mDropped = true;
                mCallback.invoke(data);
            }
        }

        @Override
        public synchronized void invokeAndKeepAlive(Object data) {
            if (!mDropped) {
                mCallback.invokeAndKeepAlive(data);
            }
        }
    }
}
