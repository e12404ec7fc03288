/*
 * Holds a request's HTTP status code and its raw body bytes.
 */
package com.wellebex.jsnative.https;

public class WXHttpResponse {

    public int statusCode;

    public byte[] body;

}
