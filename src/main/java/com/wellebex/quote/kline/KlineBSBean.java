/*
 * Holds one buy/sell point as plain fields filled through setters; only the date, side and
 * contract code can be read back.
 */
package com.wellebex.quote.kline;

/** A buy/sell point: date (yyyyMMdd), lots, direction (1 open, 2 close, 3 delivery, 4 close today), side (1 buy, 2 sell), contract. */
public class KlineBSBean {
    /**
     * The day as a yyyyMMdd number, so numeric order is day order.
     */
    private long data_date;
    private int business_amount;
    /**
     * Direction and side codes are kept as strings, so they are matched as text such as "1", not
     * as numbers.
     */
    private String futures_direction;
    private String entrust_bs;
    private String prod_code;
    private String prod_name;

    public long getData_date() {
        return data_date;
    }

    public void setData_date(long data_date) {
        this.data_date = data_date;
    }

    public void setBusiness_amount(int business_amount) {
        this.business_amount = business_amount;
    }

    public void setFutures_direction(String futures_direction) {
        this.futures_direction = futures_direction;
    }

    public String getEntrust_bs() {
        return entrust_bs;
    }

    public void setEntrust_bs(String entrust_bs) {
        this.entrust_bs = entrust_bs;
    }

    public String getProd_code() {
        return prod_code;
    }

    public void setProd_code(String prod_code) {
        this.prod_code = prod_code;
    }

    public void setProd_name(String prod_name) {
        this.prod_name = prod_name;
    }
}
