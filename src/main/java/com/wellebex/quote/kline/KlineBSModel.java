/*
 * Supplies the buy/sell records for one contract on the K-line chart. requestBsRecords posts a
 * query for the past year of the logged-in fund account's fills and passes the parsed records to
 * the view with the flag false. onChengjiaoUpdate rebuilds the list from the session's stored
 * trade query when a fill notification arrives, and passes it with the flag true. Both paths stop
 * unless the session's counter type maps to the supported desk '5'. Both sources are normalised
 * into KlineBSBean, with direction and buy/sell stored as code strings.
 */
package com.wellebex.quote.kline;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.business.constant.ServerAddr;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.inter.IChengjiaoObserver;
import com.wellebex.common.model.Session;
import com.wellebex.common.network.OkHttpUtils;
import com.wellebex.common.network.StringCallback;
import com.wellebex.common.utils.AES128CBCNoPaddingCrptUtil;
import com.wellebex.common.utils.Tool;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Model - K线买卖记录
 */
public class KlineBSModel implements IChengjiaoObserver {

    /**
     * Receives each record list, and supplies the current stock whose code filters fill
     * notifications.
     */
    IBSUpdateView view;

    public KlineBSModel(@NonNull IBSUpdateView view) {
        this.view = view;
    }

    /**
     * Returns without calling the view when the user is not trade-logged-in, when the desk is
     * unsupported, or when token encryption fails. Otherwise the result arrives later through the
     * callback, and the code is upper-cased before it is sent.
     */
    public void requestBsRecords(String code) {

        if (!HsConfiguration.getInstance().getSessionManager().isTradeLogin()) {
            return;
        }

        String tradingDesk = getTradingDesk();
        if (!isSupportedTradingDesk(tradingDesk)) {
            return;
        }

        // Terminal description sent as JSON in op_station: the device IMEI, an empty UUID, a fixed
        // platform string, and the OS as 'android' plus the SDK level, for example android28.
        OpStation ops = new OpStation();
        ops.setImei_code(HsConfiguration.getInstance().getRuntimeConfig().getImei());
        ops.setMobile_uuid("");
        String OpStation = "TZYJ-6.2.4.1";
        ops.setTerminal_device("ANDROID");
        String deviceModel = "android" + Build.VERSION.SDK_INT;
        ops.setTerminal_os(deviceModel);
        ops.setTerminal_platform(OpStation);
        String fundAccount = (String) HsConfiguration.getInstance().getSessionManager().getCurrentSession()
                .getUserInfo().get("fund_account");
        String XF = "////";

        // The token is the fund account, a fixed separator and the current time to the second in
        // yyyyMMddHHmmss, AES-encrypted. An encryption failure aborts the request.
        String Token = fundAccount + XF + Tool.formatDate("yyyyMMddHHmmss", new Date());
        String sETToken = "";
        try {
            sETToken = AES128CBCNoPaddingCrptUtil.encrypt(Token);
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
        sETToken = sETToken.replaceAll("\\+", "%2B");
        ops.setToken(sETToken);
        Gson gson = new Gson();
        String op = gson.toJson(ops);

        Map requestParams = new HashMap();

        String client_id = HsConfiguration.getInstance().getRuntimeConfig().getValue("client_id2");
        String channel_id = HsConfiguration.getInstance().getParamConfig().getConfig("bs_channel_id");

        requestParams.put("client_id", client_id);
        requestParams.put("channel_id", channel_id);
        requestParams.put("trading_desks", tradingDesk);
        requestParams.put("fund_account", HsConfiguration.getInstance().getSessionManager().getCurrentSession().getUserInfo().get("fund_account"));
        requestParams.put("prod_code", code.toUpperCase());
        // The window runs from exactly one year before now up to now. limit 10000 with start 0
        // asks for the first 10000 rows in one page.
        Calendar endDate = Calendar.getInstance();
        Calendar beginDate = Calendar.getInstance();
        beginDate.add(Calendar.YEAR, -1);
        requestParams.put("begin_date", Tool.formatCalendar(beginDate));
        requestParams.put("end_date", Tool.formatCalendar(endDate));
        requestParams.put("op_station", op);
        requestParams.put("limit", "10000");
        requestParams.put("start", "0");

        OkHttpUtils.post(ServerAddr.KLINE_BS_URL, requestParams, new StringCallback() {
            @Override
            public void onSuccess(Call call, String response) {
                try {
                    JSONObject jb = new JSONObject(response);
                    // Only error_no '0' is accepted. Any other code, or any JSON error or missing
                    // field, leaves the view untouched; parse errors are only logged.
                    if (!"0".equals(jb.getString("error_no"))) {
                        return;
                    }

                    JSONArray jaData = jb.getJSONArray("results");
                    List<KlineBSBean> dataList = new ArrayList<>();
                    // Fields are copied row by row. Because the catch is outside the loop, one
                    // malformed row drops the whole list.
                    for (int index = 0; index < jaData.length(); index++) {
                        KlineBSBean klineBSBean = new KlineBSBean();
                        JSONObject jsonobject = jaData.getJSONObject(index);

                        klineBSBean.setData_date(jsonobject.getLong("data_date"));
                        klineBSBean.setBusiness_amount(jsonobject.getInt("business_amount"));
                        klineBSBean.setFutures_direction(jsonobject.getString("futures_direction"));
                        klineBSBean.setEntrust_bs(jsonobject.getString("entrust_bs"));
                        klineBSBean.setProd_code(jsonobject.getString("prod_code"));
                        klineBSBean.setProd_name(jsonobject.getString("prod_name"));
                        dataList.add(klineBSBean);
                    }
                    view.updateBsData(dataList, false);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }

            }
        });
    }

    /**
     * 当收到新的成交回报时，刷新当前合约的买卖记录。
     */
    @Override
    public void onChengjiaoUpdate(HashMap<String, TradeQuery> tradeQuery) {

        if (!isSupportedTradingDesk(getTradingDesk())) {
            return;
        }

        Session session = HsConfiguration.getInstance().getSessionManager().getCurrentSession();
        // Rows come from the session's trade query stored under the prefix plus suffix key, and
        // the result goes to the view with the flag true.
        TradeQuery query = session.getTradeQuery(session.getQueryKeyPrefix() + session.getQueryKeySuffix());
        List<KlineBSBean> dataList = new ArrayList<>();
        for (int index = 0; index < query.getRowCount(); index++) {
            KlineBSBean klineBSBean = new KlineBSBean();
            // setIndex moves the query to this row, so each getInfoByParam below reads it.
            query.setIndex(index);
            try {
                // An unparsable init_date falls back to today's date as an 8-digit yyyyMMdd
                // number.
                klineBSBean.setData_date(Long.valueOf(query.getInfoByParam("init_date")));
            } catch (NumberFormatException e) {
                SimpleDateFormat dft = new SimpleDateFormat("yyyyMMdd");
                String date = dft.format(new Date());
                klineBSBean.setData_date(Long.valueOf(dft.format(new Date())));
            }
            try {
                // An unparsable business_amount is recorded as 0.
                klineBSBean.setBusiness_amount(Integer.valueOf(query.getInfoByParam("business_amount")));
            } catch (NumberFormatException e) {
                klineBSBean.setBusiness_amount(0);
            }
            // Direction text maps to the codes 1 for open, 2 for close, 3 for delivery and 4 for
            // close-today. Any other text leaves the field unset.
            switch (query.getInfoByParam("futures_direction")) {
                case "开仓":
                    klineBSBean.setFutures_direction("1");
                    break;
                case "平仓":
                    klineBSBean.setFutures_direction("2");
                    break;
                case "交割":
                    klineBSBean.setFutures_direction("3");
                    break;
                case "平今仓":
                    klineBSBean.setFutures_direction("4");
                    break;
            }
            // Buy maps to '1' and sell to '2'. Any other text leaves entrust_bs unset.
            switch (query.getInfoByParam("entrust_bs")) {
                case "买入":
                    klineBSBean.setEntrust_bs("1");
                    break;
                case "卖出":
                    klineBSBean.setEntrust_bs("2");
                    break;
            }
            klineBSBean.setProd_code(query.getInfoByParam("contract_code"));
            klineBSBean.setProd_name(query.getInfoByParam("contract_name"));
            // Keeps only fills for the contract shown in the view, comparing codes with both sides
            // upper-cased.
            if (klineBSBean.getProd_code().toUpperCase().equals(view.getStock().getmCodeInfoNew().getCode().toUpperCase())) {
                dataList.add(klineBSBean);
            }

        }
        view.updateBsData(dataList, true);

    }

    /**
     * 是否为支持的交易柜台
     *
     * @param tradingDesk 交易柜台
     * @return boolean
     */
    private boolean isSupportedTradingDesk(String tradingDesk) {
        // Only desk '5' passes. getTradingDesk returns it for counter types 2 and 4, and an empty
        // string for every other type.
        return "5".equals(tradingDesk);
    }

    /**
     * 取得用户对应的交易柜台
     *
     * @return 交易柜台（不支持时为空串）
     */
    private String getTradingDesk() {
        String userGuiTai = HsConfiguration.getInstance().getSessionManager().getCurrentSession().getCounterType();
        String tempUserGuiTai = "";
        switch (userGuiTai) {
            case "2":
                tempUserGuiTai = "5";
                break;
            case "4":
                tempUserGuiTai = "5";
                break;
            default:
                break;
        }
        return tempUserGuiTai;
    }

}
