package com.wellebex.armo.sdk.common.busi.trade;

import com.wellebex.armo.sdk.common.busi.TablePacket;

/** The answer of a trade query: a table of records. */
public class TradeQuery extends TablePacket {
    public TradeQuery(byte[] body) {
        super(body);
    }
}
