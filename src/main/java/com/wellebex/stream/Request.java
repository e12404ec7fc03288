/*
 * Plain request fields; timeoutMs starts at 30 seconds, the others null.
 */
package com.wellebex.stream;

import java.util.Map;

public class Request {
    public Map<String, String> headers;
    public String url;
    public String method;
    public String body;
    public int timeoutMs = 30 * 1000;
}
