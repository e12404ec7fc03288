package com.wellebex.quote.model;

import com.wellebex.common.model.Stock;

/**
 * A quote-list row: the stock; changeDisplayType 0 absolute change, else percent; amountDisplayType 0 open interest,
 * 1 volume, 2 daily increase, 3 open interest against the previous day in percent.
 */
public class QuoteListModel {
    public Stock stock;
    public int changeDisplayType;
    public int amountDisplayType;
}
