package com.wellebex.armo.sdk.common.busi.trade;

import com.wellebex.armo.sdk.common.busi.TablePacket;

/** A trade request: a function of a subsystem with its fields. */
public class TradePacket extends TablePacket {
    public TradePacket(int systemNo, int functionId) {
        super(systemNo, functionId);
    }

    public TradePacket(byte[] body) {
        super(body);
    }
}
