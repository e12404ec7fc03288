// Stand-in for J2V8's com.eclipsesource.v8.V8Object, backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {
    public V8Object(V8 v8) {
        this(v8, v8.newObject());
    }

    V8Object(V8 v8, Scriptable js) {
        super(v8, js);
    }

    public V8Object add(String key, V8Value value) {
        // Unlike J2V8, which throws on a released object, this stub sets the property without
        // checking whether this object was released.
        ScriptableObject.putProperty(js, key, value == null ? null : value.js);
        return this;
    }

    /** The callback gets the JS receiver and arguments, both released once it returns. */
    public V8Object registerJavaMethod(final JavaCallback callback, String name) {
        final Scriptable scope = v8.js;
        ScriptableObject.putProperty(js, name, new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                V8Object receiver = new V8Object(v8, thisObj == null ? scope : thisObj);
                V8Array params = new V8Array(v8, cx.newArray(scope, args));
                try {
                    return v8.toJS(callback.invoke(receiver, params));
                } finally {
                    receiver.close();
                    params.close();
                }
            }
        });
        return this;
    }
}
