package com.wellebex.common.model;

import java.util.ArrayList;
import java.util.List;

/** The answer of a data-center request: the request's key and the stocks found. */
public class DataCenterMessage {
    private final Object key;
    private final List<Stock> stocks;

    public DataCenterMessage(Object key, List<Stock> stocks) {
        this.key = key;
        this.stocks = stocks;
    }

    public Object getKey() {
        return key;
    }

    /** Adds the stocks to {@code list} and returns it. */
    public List<Stock> getList(ArrayList list) {
        list.addAll(stocks);
        return list;
    }
}
