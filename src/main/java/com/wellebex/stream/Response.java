package com.wellebex.stream;

import java.util.Map;

/** statusCode is the HTTP status as text ("-1" when the request failed); originalData the 2xx body. */
public class Response {
    public String statusCode;
    public byte[] originalData;
    public String errorCode;
    public String errorMsg;
    public Map<String, Object> extendParams;
}
