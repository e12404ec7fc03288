package com.wellebex.common.model;

import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One logged-in trade account: its user info (fund_account, session_no, counter_type, seat_flag), its query
 * answers by key, its pending reverse-opens by entrust number and its futures accounts by exchange type.
 */
public class Session {
    private final Map<String, Object> userInfo = new HashMap<>();
    private final Map<String, TradeQuery> tradeQueries = new ConcurrentHashMap<>();
    private final Map<String, FutureFanShouMessage> fanShouMessageMap = new ConcurrentHashMap<>();
    private final Map<String, List<String>> futuresAccountMap = new HashMap<>();

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    private String info(String key) {
        Object value = userInfo.get(key);
        return value == null ? "" : value.toString();
    }

    public String getCounterType() {
        return info("counter_type");
    }

    public String getSeatFlag() {
        return info("seat_flag");
    }

    /** session_no */
    public String getSessionNo() {
        return info("session_no");
    }

    /** fund_account */
    public String getFundAccount() {
        return info("fund_account");
    }

    public String getQueryKeyPrefix() {
        return getFundAccount();
    }

    /** The key suffix of the fills (chengjiao) query. */
    public String getQueryKeySuffix() {
        return "_chengjiao";
    }

    public TradeQuery getTradeQuery(String key) {
        return tradeQueries.get(key);
    }

    public void putTradeQuery(String key, TradeQuery query) {
        tradeQueries.put(key, query);
    }

    public Map<String, FutureFanShouMessage> getFanShouMessageMap() {
        return fanShouMessageMap;
    }

    public Map<String, List<String>> getFuturesAccountMap() {
        return futuresAccountMap;
    }
}
