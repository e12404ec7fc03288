// Stand-in for J2V8's com.eclipsesource.v8.utils.MemoryManager, backed by Rhino.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;

/** Releases, on release(), every value the runtime handed out after this manager was made. */
public class MemoryManager {
    private final V8 v8;
    private final long from;
    private boolean released;

    public MemoryManager(V8 v8) {
        this.v8 = v8;
        this.from = v8.lastHandle();
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        v8.release(from);
        released = true;
    }
}
