package com.wellebex.common.network;

import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.model.DataCenterMessage;
import com.wellebex.common.model.Stock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stock look-ups on the quote server (param "quote_server"): GET /stock?code=&fuzzy=&market= answers a JSON array of
 * stocks (Stock's fields, plus "digits", the price decimals of the stock's type).
 */
public class H5DataCenter {
    public static final int MSG_STOCK_INFO = 3002;
    private static H5DataCenter sInstance;
    private final Map<String, Stock> stocks = new ConcurrentHashMap<>();
    private final Map<String, Integer> digits = new ConcurrentHashMap<>();

    public static synchronized H5DataCenter getInstance() {
        if (sInstance == null) sInstance = new H5DataCenter();
        return sInstance;
    }

    /** The price decimals of a stock type (2 until the server names them). */
    public int getDecimalDigits(String stockTypeCode) {
        Integer value = stockTypeCode == null ? null : digits.get(stockTypeCode);
        return value == null ? 2 : value;
    }

    /** A stock the server has sent, or null. */
    public Stock getStock(String code) {
        return code == null ? null : stocks.get(code);
    }

    /**
     * Looks the code up (fuzzy: every code starting with it) and sends what MSG_STOCK_INFO with a DataCenterMessage
     * of {@code key} to the handler: the stocks found, one entry without a code when none was found, none on failure.
     */
    public void requestStockInfo(String code, boolean fuzzy, int market, final Handler handler, final String key) {
        String url = HsConfiguration.getInstance().getParamConfig().getConfig("quote_server") + "/stock?code=" + Uri.encode(code)
                + "&fuzzy=" + fuzzy + "&market=" + market;
        OkHttpUtils.getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.obtainMessage(MSG_STOCK_INFO, new DataCenterMessage(key, new ArrayList<Stock>())).sendToTarget();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<Stock> found = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(response.body().string());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Stock stock = new Gson().fromJson(item.toString(), Stock.class);
                        if (stock.getStockTypeCode() != null && item.has("digits")) digits.put(stock.getStockTypeCode(), item.getInt("digits"));
                        if (stock.getCode() != null) stocks.put(stock.getCode(), stock);
                        found.add(stock);
                    }
                    if (found.isEmpty()) found.add(new Stock());
                } catch (Exception e) {
                    found.clear();
                }
                handler.obtainMessage(MSG_STOCK_INFO, new DataCenterMessage(key, found)).sendToTarget();
            }
        });
    }
}
