// Stand-in for the Weex SDK's WXRenderStrategy (no native renderer).
package org.apache.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
