package com.wellebex.quote.kline;

import com.wellebex.common.model.Stock;

import java.util.List;

/** Shows the buy/sell points of a stock. */
public interface IBSUpdateView {
    /** fromPush: rebuilt from the fills just pushed (true) or fetched from the server (false). */
    void updateBsData(List<KlineBSBean> list, boolean fromPush);

    Stock getStock();
}
