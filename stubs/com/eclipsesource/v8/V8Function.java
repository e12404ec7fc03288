// Stand-in for J2V8's com.eclipsesource.v8.V8Function, backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;

public class V8Function extends V8Object {
    V8Function(V8 v8, Function js) {
        super(v8, js);
    }

    /** A null receiver calls the function on the global object; null parameters pass none. */
    public Object call(V8Object receiver, V8Array parameters) {
        return v8.call((Function) js, receiver == null ? v8.js : receiver.js,
                parameters == null ? new Object[0] : parameters.toArgs());
    }
}
