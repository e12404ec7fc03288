// Stand-in for the Weex SDK's WXException (no native renderer).
package org.apache.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
