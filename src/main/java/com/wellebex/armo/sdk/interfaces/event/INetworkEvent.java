package com.wellebex.armo.sdk.interfaces.event;

/** The answer of a request to the trade counter. */
public interface INetworkEvent {
    String getErrorNo();

    int getReturnCode();

    String getErrorInfo();

    int getFunctionId();

    /** The answer packet as sent (see TablePacket). */
    byte[] getMessageBody();
}
