/*
 * Holds a stock's code, name and type code exactly as given, with no checks, so nulls are kept;
 * Gson writes and reads it by these field names when MyStockTool stores a group, and Stock builds
 * one lazily.
 */
package com.wellebex.common.model;

import java.io.Serializable;

/** A stock's code, name and type code ("<market>.<kind>", see Tool). */
public class StockInfoNew implements Serializable {
    private String code;
    private String stockName;
    private String stockTypeCode;

    public StockInfoNew(String code, String stockName, String stockTypeCode) {
        this.code = code;
        this.stockName = stockName;
        this.stockTypeCode = stockTypeCode;
    }

    public String getCode() {
        return code;
    }

    public String getStockName() {
        return stockName;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public String getStockTypeCode() {
        return stockTypeCode;
    }
}
