/*
 * Records one pending reverse-open: the details of the order to place once the closing order
 * fills, and a filled count. Session keeps these by entrust number. Every field but that count is
 * fixed at construction.
 */
package com.wellebex.common.model;

/** A pending reverse-open: the closing order's entrust (by its number in the session) and the order to open after it fills. */
public class FutureFanShouMessage {
    private final long time;
    private final int amount;
    /**
     * Starts at 0 and is the only field that changes, through setSussess_amount.
     */
    private int sussess_amount;
    /**
     * Order values stay as text, the form TablePacket's setFieldValue takes for the order fields.
     */
    private final String entrust_bs, contract_code, kaicang_price, entrust_prop, time_condition, curFExchType, seat_no;

    public FutureFanShouMessage(long time, int amount, String entrustBs, String contractCode, String kaicangPrice,
                                String entrustProp, String timeCondition, String exchType, String seatNo) {
        this.time = time;
        this.amount = amount;
        this.entrust_bs = entrustBs;
        this.contract_code = contractCode;
        this.kaicang_price = kaicangPrice;
        this.entrust_prop = entrustProp;
        this.time_condition = timeCondition;
        this.curFExchType = exchType;
        this.seat_no = seatNo;
    }

    public long getTime() {
        return time;
    }

    public int getAmount() {
        return amount;
    }

    public int getSussess_amount() {
        return sussess_amount;
    }

    public void setSussess_amount(int sussess_amount) {
        this.sussess_amount = sussess_amount;
    }

    public String getEntrust_bs() {
        return entrust_bs;
    }

    public String getContract_code() {
        return contract_code;
    }

    public String getKaicang_price() {
        return kaicang_price;
    }

    public String getEntrust_prop() {
        return entrust_prop;
    }

    public String getTime_condition() {
        return time_condition;
    }

    public String getCurFExchType() {
        return curFExchType;
    }

    public String getSeat_no() {
        return seat_no;
    }
}
