/*
 * Callbacks through which a socket reports opening, text messages, closing and errors.
 */
package com.wellebex.miniapp.websocket;

public interface EventListener {

    void onOpen();

    void onMessage(String message);

    void onClosed(int code, String reason, boolean remote);

    void onError(String error);
}
