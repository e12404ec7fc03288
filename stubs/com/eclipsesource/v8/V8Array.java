// Stand-in for J2V8's com.eclipsesource.v8.V8Array, backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds the array as a Rhino object: push writes at index length(), and the package-private
 * toArgs, which J2V8's class does not have, turns holes into undefined call arguments.
 */
public class V8Array extends V8Object {
    public V8Array(V8 v8) {
        this(v8, v8.newArray());
    }

    V8Array(V8 v8, Scriptable js) {
        super(v8, js);
    }

    public V8Array push(String value) {
        ScriptableObject.putProperty(js, length(), value);
        return this;
    }

    public int length() {
        return (int) Context.toNumber(ScriptableObject.getProperty(js, "length"));
    }

    /** J2V8's get(int): numbers with no fraction come back as Integer, others as Double. */
    public Object g(int index) {
        return v8.fromJS(ScriptableObject.getProperty(js, index));
    }

    /** J2V8's getObject(int). */
    public V8Object i(int index) {
        Object value = g(index);
        if (value != null && !(value instanceof V8Object)) {
            throw new IllegalStateException("array element " + index + " is not an object");
        }
        return (V8Object) value;
    }

    Object[] toArgs() {
        Object[] args = new Object[length()];
        for (int k = 0; k < args.length; k++) {
            args[k] = ScriptableObject.getProperty(js, k);
            if (args[k] == Scriptable.NOT_FOUND) {
                args[k] = org.mozilla.javascript.Undefined.instance;
            }
        }
        return args;
    }
}
