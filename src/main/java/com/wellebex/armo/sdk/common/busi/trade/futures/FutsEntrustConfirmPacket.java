/*
 * Builds a futures order as a request to subsystem 111, function 1004, where each setter stores
 * its value as a named text field for toBytes to send. The byte constructor reads the answer, and
 * getEntrustNo takes the entrust number from its table.
 */
package com.wellebex.armo.sdk.common.busi.trade.futures;

import com.wellebex.armo.sdk.common.busi.trade.TradePacket;

/** A futures order (function 1004) and its answer, which carries the entrust number. */
public class FutsEntrustConfirmPacket extends TradePacket {
    public static final int FUNCTION_ID = 1004;

    public FutsEntrustConfirmPacket() {
        // Fields start as an empty object, so the setters only add entries.
        super(111, FUNCTION_ID);
    }

    public FutsEntrustConfirmPacket(byte[] body) {
        super(body);
    }

    public void setContractCode(String value) {
        setFieldValue("contract_code", value);
    }

    public void setEntrustBs(String value) {
        setFieldValue("entrust_bs", value);
    }

    public void setFuturesDirection(String value) {
        setFieldValue("futures_direction", value);
    }

    public void setHedgeType(String value) {
        setFieldValue("hedge_type", value);
    }

    public void setEntrustAmount(String value) {
        setFieldValue("entrust_amount", value);
    }

    public void setEntrustPrice(String value) {
        setFieldValue("entrust_price", value);
    }

    public void setExchangeType(String value) {
        // The exchange type is sent under the field name futu_exch_type.
        setFieldValue("futu_exch_type", value);
    }

    public void setSeatNo(String value) {
        setFieldValue("seat_no", value);
    }

    public void setFuturesAccount(String value) {
        setFieldValue("futures_account", value);
    }

    /**
     * Reads entrust_no from the current row (row 0 unless setIndex was called) when the answer has
     * that column, else from the fields; "" when neither has it.
     */
    public String getEntrustNo() {
        return getInfoByParam("entrust_no");
    }
}
