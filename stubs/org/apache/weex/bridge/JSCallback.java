// Stand-in for the Weex SDK's JSCallback (no native renderer).
package org.apache.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
