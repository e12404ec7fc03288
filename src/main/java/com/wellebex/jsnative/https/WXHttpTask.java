/*
 * Carries one request's URL, its listener, and the response the dispatcher fills in.
 */
package com.wellebex.jsnative.https;

public class WXHttpTask {
	
	public String url;
	
	public WXRequestListener listener;
	
	public WXHttpResponse response;
	
}
