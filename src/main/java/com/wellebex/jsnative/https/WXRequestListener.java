/*
 * Callbacks, invoked on the main thread, that report whether a task succeeded or failed.
 */
package com.wellebex.jsnative.https;

public interface WXRequestListener {
	
	void onSuccess(WXHttpTask task);

	void onFailure(WXHttpTask task);
}
