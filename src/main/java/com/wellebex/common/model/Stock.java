/*
 * Holds one stock's quote as Gson fills it from the quote server's JSON, matching keys to these
 * field names, so renaming a field changes which key fills it. Prices are doubles, several quote
 * figures stay as the server's text, and foreign-stock figures sit in a nested ForeignQuote. The
 * code info object is built on first request and then cached.
 */
package com.wellebex.common.model;

import java.io.Serializable;

/** A stock and its quote, as the quote server sends it (JSON, the field names below). */
public class Stock implements Serializable {
    private String code;
    private String stockName;
    private String stockTypeCode;
    /**
     * Filled lazily by getmCodeInfoNew and reused after that; Gson also fills it if the JSON
     * carries a key of this name.
     */
    private StockInfoNew mCodeInfoNew;
    private double newPrice;
    private double prevClosePrice;
    private String upDownNum;
    private String anyPersent;
    private String amount;
    private String riZeng;
    private long chiCang;
    private long zuoChiCangLiang;
    private double highLimitPrice;
    private double lowLimitPrice;
    private ForeignQuote otherForienStock;

    /** The quote fields of foreign stocks. */
    public static class ForeignQuote implements Serializable {
        private float px_change;
        private double px_change_rate;
        private String business_amount;

        public float getPx_change() {
            return px_change;
        }

        public double getPx_change_rate() {
            return px_change_rate;
        }

        public String getBusiness_amount() {
            return business_amount;
        }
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

    /** The stock's code info; null for an entry without a code (a look-up that found nothing). */
    public StockInfoNew getmCodeInfoNew() {
        // Built once: a later setStockName changes this stock's name but not the name inside the
        // cached StockInfoNew. A null or empty code leaves it null, as for the placeholder entry
        // H5DataCenter adds when a look-up finds nothing.
        if (mCodeInfoNew == null && code != null && code.length() > 0) mCodeInfoNew = new StockInfoNew(code, stockName, stockTypeCode);
        return mCodeInfoNew;
    }

    public double getNewPrice() {
        return newPrice;
    }

    public String getNewPriceStr() {
        // Java's own double text, not rounded to the stock's decimals: 12.5 gives "12.5", and
        // 10000000 gives "1.0E7".
        return String.valueOf(newPrice);
    }

    public double getPrevClosePrice() {
        return prevClosePrice;
    }

    public String getUpDownNum() {
        return upDownNum;
    }

    public String getAnyPersent() {
        return anyPersent;
    }

    public String getAmount() {
        return amount;
    }

    public String getRiZeng() {
        return riZeng;
    }

    public long getChiCang() {
        return chiCang;
    }

    public long getZuoChiCangLiang() {
        return zuoChiCangLiang;
    }

    public double getM_highLimmitPirce() {
        return highLimitPrice;
    }

    public double getM_LowLimmitPirce() {
        return lowLimitPrice;
    }

    public ForeignQuote getOtherForienStock() {
        return otherForienStock;
    }
}
