package com.wellebex.business.constant;

import com.wellebex.common.config.HsConfiguration;

/** Addresses on the trade server (param "trade_server"). */
public class ServerAddr {
    /** The K-line buy/sell points of an account. */
    public static final String KLINE_BS_URL = HsConfiguration.getInstance().getParamConfig().getConfig("trade_server") + "/kline_bs";
}
