// Stand-in for J2V8's com.eclipsesource.v8.V8, backed by Rhino.
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/** The runtime is its own global object. Use it on the thread that created it. */
public class V8 extends V8Object {
    /**
     * A plain object rather than a V8Object, so it has no isUndefined(); J2V8 instead returns its
     * V8Object.Undefined for undefined values.
     */
    static final Object UNDEFINED = new Object() {
        @Override
        public String toString() {
            return "undefined";
        }
    };
    private final Map<Long, V8Value> handles = new LinkedHashMap<>();
    private long lastHandle;

    private V8() {
        super(null, null);
        v8 = this;
        Context cx = enter();
        try {
            js = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** Enters Rhino on the calling thread; interpreted, as Android has no class generation. */
    static Context enter() {
        Context cx = Context.enter();
        if (cx.getLanguageVersion() != Context.VERSION_ES6) {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
        }
        return cx;
    }

    /** J2V8's executeVoidScript. */
    public void i(String script) {
        Context cx = enter();
        try {
            cx.evaluateString(js, script, "script", 1, null);
            cx.processMicrotasks();
        } finally {
            Context.exit();
        }
    }

    /** J2V8's get(String) on the global object. */
    public Object i_(String key) {
        return fromJS(ScriptableObject.getProperty(js, key));
    }

    /** Calls the function with the given handle on the global object; each argument is converted to JS. */
    public Object a(long functionHandle, Object[] args) {
        Object[] jsArgs = new Object[args == null ? 0 : args.length];
        for (int k = 0; k < jsArgs.length; k++) {
            jsArgs[k] = toJS(args[k]);
        }
        return call((Function) handles.get(functionHandle).js, js, jsArgs);
    }

    /**
     * Silently closes every value still open; J2V8's close instead throws IllegalStateException
     * while objects remain unreleased.
     */
    @Override
    public void close() {
        release(0);
        released = true;
    }

    Object call(Function f, Scriptable thisObj, Object[] args) {
        Context cx = enter();
        try {
            Object result = f.call(cx, js, thisObj, args);
            cx.processMicrotasks();
            return fromJS(result);
        } finally {
            Context.exit();
        }
    }

    Scriptable newObject() {
        Context cx = enter();
        try {
            return cx.newObject(js);
        } finally {
            Context.exit();
        }
    }

    Scriptable newArray() {
        Context cx = enter();
        try {
            return cx.newArray(js, 0);
        } finally {
            Context.exit();
        }
    }

    long track(V8Value value) {
        handles.put(++lastHandle, value);
        return lastHandle;
    }

    void untrack(long handle) {
        handles.remove(handle);
    }

    /** For MemoryManager: the newest handle handed out. */
    public long lastHandle() {
        return lastHandle;
    }

    /** Releases every value whose handle is above the given one. */
    public void release(long after) {
        for (V8Value value : new ArrayList<>(handles.values())) {
            if (value.handle > after) {
                value.close();
            }
        }
    }

    Object fromJS(Object o) {
        if (o instanceof Wrapper) {
            o = ((Wrapper) o).unwrap();
        }
        if (o == null) {
            return null;
        }
        if (o == Undefined.instance || o == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        }
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (d == (int) d) {
                return (int) d;
            }
            return d;
        }
        if (o instanceof CharSequence) {
            return o.toString();
        }
        if (o instanceof Function) {
            return new V8Function(this, (Function) o);
        }
        if (o instanceof NativeArray) {
            return new V8Array(this, (Scriptable) o);
        }
        if (o instanceof Scriptable) {
            return new V8Object(this, (Scriptable) o);
        }
        return o;
    }

    Object toJS(Object o) {
        if (o == UNDEFINED) {
            return Undefined.instance;
        }
        if (o instanceof V8Value) {
            return ((V8Value) o).js;
        }
        return Context.javaToJS(o, js);
    }
}
