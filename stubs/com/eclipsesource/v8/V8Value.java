// Stand-in for J2V8's com.eclipsesource.v8.V8Value, backed by Rhino.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public abstract class V8Value {
    protected V8 v8;
    protected Scriptable js;
    protected long handle;
    protected boolean released;

    V8Value(V8 v8, Scriptable js) {
        this.v8 = v8;
        this.js = js;
        if (v8 != null) {
            handle = v8.track(this);
        }
    }

    /** J2V8's getHandle. */
    public long J() {
        return handle;
    }

    public void close() {
        released = true;
        v8.untrack(handle);
    }

    @Override
    public String toString() {
        // A released value prints as undefined here, while J2V8 prints an object-released marker.
        if (released) {
            return "undefined";
        }
        V8.enter();
        try {
            return Context.toString(js);
        } finally {
            Context.exit();
        }
    }
}
