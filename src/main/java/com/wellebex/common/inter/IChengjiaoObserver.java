package com.wellebex.common.inter;

import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;

import java.util.HashMap;

/** Told when new fills (chengjiao) arrive. */
public interface IChengjiaoObserver {
    void onChengjiaoUpdate(HashMap<String, TradeQuery> tradeQuery);
}
