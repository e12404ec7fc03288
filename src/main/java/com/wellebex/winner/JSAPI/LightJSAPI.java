/*
 * Bridges calls from a hybrid web page to native features: the user's self-stock group, jumps to
 * native pages, user and device details, a private key-value store, native data lookups and page
 * configuration loading. Each public method takes a JSONObject of parameters, checks it and
 * replies through sendSuccess or sendFailure, which forward to the one static callback set by
 * setPluginCallback. Stock add and detail requests are asynchronous: a "code#action" key goes out
 * with the H5DataCenter request and comes back to a StockHandler on the main looper, which splits
 * it to decide what to do. Configuration loading runs on a new thread that posts the fetched text
 * to a LightHandler, which sends the reply on the main thread.
 */
package com.wellebex.winner.JSAPI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.business.center.CenterControlData;
import com.wellebex.business.center.CenterControlUtils;
import com.wellebex.business.processor.OpenAPIProcessor;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.event.EventAction;
import com.wellebex.common.manager.HsActivityManager;
import com.wellebex.common.model.DataCenterMessage;
import com.wellebex.common.model.Stock;
import com.wellebex.common.model.StockInfoNew;
import com.wellebex.common.network.H5DataCenter;
import com.wellebex.common.network.OkHttpUtils;
import com.wellebex.common.utils.DeviceUuidFactory;
import com.wellebex.common.utils.ForwardUtils;
import com.wellebex.common.utils.HsLog;
import com.wellebex.common.utils.LightUtils;
import com.wellebex.common.utils.MyStockTool;
import com.wellebex.common.utils.Tool;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.winner.factory.OpenAPIFactory;
import com.wellebex.winner.skin_module.SkinManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {

    /**
     * Failure payloads carry a detail text and this result value beside the error code and message
     * given to sendFailure; success payloads that carry a result write the literal "success"
     * instead.
     */
    private static String failedValue = "failed";
    private static String resultKey = "result";
    private static String detailKey = "detail";

    /**
     * File name of the private SharedPreferences used by both writeData and readData; renaming it
     * means readData no longer sees values written under the old name.
     */
    private static final String preferenceName = "light_winner_pref";

    /**
     * Action suffixes placed after the separator in a lookup key; StockHandler compares the second
     * part of the key with these to choose between adding the stock and opening its detail page.
     */
    private static final String addAction = "add";
    private static final String detailAction = "detail";

    /**
     * Tag for the config message; LightHandler sends a success reply only when a message carries
     * this tag.
     */
    private static final int MSG_CONFIG = 1;

    private static final String stockCodeKey = "stockCode";
    private static final String pageIdKey = "pageId";
    /**
     * Joins stock code and action, e.g. "AB12" and "add" give "AB12#add"; a code that itself
     * contains "#" splits into more than two parts, which StockHandler answers with an
     * internal-error failure.
     */
    private static final String separator = "#";

    private static final String defaultErrorCode = "-1";

    private static final String invalidParamMessage = "未输入有效参数";

    private static final String selfStockGroupName = "我的自选";

    /**
     * Static, so every instance and both nested handlers reply through whichever callback was set
     * last; while it is null, replies are dropped without error.
     */
    private static IPluginCallback pluginCallback;

    /**
     * Must be called before any API method for replies to reach the page; replaces any earlier
     * callback.
     */
    public static void setPluginCallback(IPluginCallback callback) {
        pluginCallback = callback;
    }

    /**
     * 将某个合约添加到自选股
     */
    public void addSelfStock(JSONObject params) {
        // optString gives "" for an absent key, so one isEmpty check covers both a missing and an
        // empty stockCode; the reply is failure code -1.
        if (params == null || TextUtils.isEmpty(params.optString(stockCodeKey))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
            }
            return;
        }
        // Upper-casing matters because membership is tested with a case-sensitive equals, e.g.
        // "ab12" is compared as "AB12".
        final String stockCode = normalizeStockCode(params.optString(stockCodeKey));

        // A code already in the group fails with code 107 at once, without any network request.
        if (isInSelfStockList(stockCode)) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "添加失败");
                json.put(resultKey, failedValue);
                sendFailure(json, "107", "合约已存在");
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            // Bound to the main looper so the add and the reply run on the UI thread whatever
            // thread made this call.
            Handler handler = new StockHandler(Looper.getMainLooper());
            // The key travels with the request and comes back inside the DataCenterMessage;
            // StockHandler splits it to recover the code and the "add" action, and performs the
            // add there.
            String jsonKey = stockCode + separator + addAction;
            H5DataCenter.getInstance().requestStockInfo(stockCode, true, 0, handler, jsonKey);
        }

    }

    /**
     * 获得自选股列表
     */
    public void getSelfStockList(JSONObject params) {
        // A null or empty group is answered as failure 103, never as success with an empty array.
        ArrayList<StockInfoNew> selfStockList = MyStockTool.getStocksOfGroup(selfStockGroupName);
        if (selfStockList != null && selfStockList.size() > 0) {
            JSONArray array = new JSONArray();
            // Each entry becomes {stockCode, stockCodeType}; an entry whose put throws is logged
            // and skipped, so the rest are still returned.
            for (StockInfoNew codeInfo : selfStockList) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(stockCodeKey, codeInfo.getCode());
                    json.put("stockCodeType", codeInfo.getStockTypeCode());
                    array.put(json);
                } catch (Exception e) {
                    HsLog.logException(e);
                }
            }

            try {
                JSONObject json = new JSONObject();
                json.put("selfStocklist", array);
                sendSuccess(json);
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        } else {
            try {
                JSONObject json = new JSONObject();
                // On failure the field holds an empty string, not an empty array, so the page must
                // handle both types.
                json.put("selfStocklist", "");
                sendFailure(json, "103", "未获取到自选股列表");
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        }
    }

    /**
     * 从自选股列表删除某个合约
     */
    public void delSelfStock(JSONObject params) {
        // Same parameter check as addSelfStock, failing with code -1.
        if (params == null || TextUtils.isEmpty(params.optString(stockCodeKey))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            String stockCode = normalizeStockCode(params.optString(stockCodeKey));

            // Membership is checked first, so an absent code is answered with failure 108 and
            // removeSelfStock is not called for it.
            if (isInSelfStockList(stockCode)) {
                MyStockTool.removeSelfStock(stockCode);

                try {
                    JSONObject json = new JSONObject();
                    json.put(detailKey, "删除成功");
                    json.put(resultKey, "success");
                    sendSuccess(json);
                } catch (JSONException e) {
                    HsLog.logException(e);
                }
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put(detailKey, "删除失败");
                    json.put(resultKey, failedValue);
                    sendFailure(json, "108", "合约不存在");
                } catch (Exception e) {
                    HsLog.logException(e);
                }
            }
        }
    }

    /**
     * 判断自选股列表是否包含某个合约
     */
    public void isContainInSelfStockList(JSONObject params) {
        // A missing or empty stockCode is failure -1; otherwise the answer is always a success.
        if (params == null || TextUtils.isEmpty(params.optString(stockCodeKey))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
            return;
        } else {
            String stockCode = normalizeStockCode(params.optString(stockCodeKey));
            try {
                JSONObject json = new JSONObject();
                // The flag is sent as the string "1" or "0", not as a JSON boolean.
                json.put("isContain", isInSelfStockList(stockCode) ? "1" : "0");
                sendSuccess(json);
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        }
    }

    /**
     * 跳转到自选股
     */
    public void toSelfStockListPage(JSONObject params) {
        // Unwinds the hybrid page stack by 999 steps and clears activities before forwarding; the
        // current activity is read after clearing, so forwarding starts from whichever activity
        // the manager reports then.
        HybridCore.getInstance().getPageManager()
                .backForward(999);
        HsActivityManager.getInstance().clearActivities();
        final CenterControlData data = new CenterControlData();
        data.setEvt("native://1-21-31?login_flag=0");
        // Forwarding and the reply both run on the UI thread, and success is sent once forward has
        // returned.
        HsActivityManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CenterControlUtils.forward(data, HsActivityManager.getInstance().getCurrentActivity());
                sendSuccess(new JSONObject());
            }
        });

    }

    /**
     * 跳转到个股详情
     */
    public void toStockDetailPage(JSONObject params) {
        // No membership check here: any non-empty code is looked up, and the navigation itself
        // happens in StockHandler under the "detail" action.
        if (params == null || TextUtils.isEmpty(params.optString(stockCodeKey))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            Handler handler = new StockHandler(Looper.getMainLooper());
            String stockCode = normalizeStockCode(params.optString(stockCodeKey));
            // E.g. "ab12" becomes the key "AB12#detail".
            String jsonKey = stockCode + separator + detailAction;
            H5DataCenter.getInstance().requestStockInfo(stockCode, true, 0, handler, jsonKey);
        }
    }

    /**
     * 跳转到个人中心页面
     */
    public void toUserCenterPage(JSONObject params) {
        // Same unwind-then-forward order as toSelfStockListPage, with a different native event.
        HybridCore.getInstance().getPageManager()
                .backForward(999);
        HsActivityManager.getInstance().clearActivities();
        final CenterControlData data = new CenterControlData();
        data.setEvt("native://2-30-1?login_flag=0");
        HsActivityManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CenterControlUtils.forward(data, HsActivityManager.getInstance().getCurrentActivity());
                sendSuccess(new JSONObject());
            }
        });
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(JSONObject params) {
        // The number is returned only when the user config reports one; otherwise failure 101 with
        // an empty mobile field.
        if (HsConfiguration.getInstance().getUserConfig().hasMobile()) {
            String mobile = HsConfiguration.getInstance().getUserConfig().getMobile();
            try {
                JSONObject json = new JSONObject();
                json.put("mobile", mobile);
                sendSuccess(json);
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("mobile", "");
                sendFailure(json, "101", "未获取到手机号码");
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        }
    }

    /**
     * 获取用户设备信息
     */
    public void getDeviceInfo(JSONObject params) {
        // An empty or null device id gives failure 102 with an empty udid field.
        String deviceId = DeviceUuidFactory.getInstance(HsConfiguration.getInstance().getContext()).getDeviceUuid();
        if (!TextUtils.isEmpty(deviceId)) {
            try {
                JSONObject json = new JSONObject();
                json.put("udid", deviceId);
                sendSuccess(json);
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("udid", "");
                sendFailure(json, "102", "未获取到udid");
            } catch (JSONException e) {
                HsLog.logException(e);
            }
        }
    }

    /**
     * Always answers success; if Tool.getChannel returns null, JSONObject.put removes the key, so
     * the page receives an empty object.
     */
    public void getChannel(JSONObject params) {
        String channel = Tool.getChannel();
        try {
            JSONObject json = new JSONObject();
            json.put("channel", channel);
            sendSuccess(json);
        } catch (JSONException e) {
            HsLog.logException(e);
        }
    }

    /**
     * 跳转到交易
     */
    public void toEntrustPage(JSONObject params) {
        // Without a current trade session the app forwards to page "1-21-1" through ForwardUtils;
        // with one it forwards to the trade event through CenterControlUtils. Both branches unwind
        // and clear activities first.
        if (HsConfiguration.getInstance().getTradeConfig().getCurrentSession() == null) {
            HybridCore.getInstance().getPageManager()
                    .backForward(999);
            HsActivityManager.getInstance().clearActivities();

            HsActivityManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ForwardUtils.forward(HsActivityManager.getInstance().getCurrentActivity(), "1-21-1");
                    sendSuccess(new JSONObject());
                }
            });
        } else {
            HybridCore.getInstance().getPageManager()
                    .backForward(999);
            HsActivityManager.getInstance().clearActivities();
            final CenterControlData data = new CenterControlData();
            data.setEvt("native://trade?login_flag=0");
            HsActivityManager.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    CenterControlUtils.forward(data, HsActivityManager.getInstance().getCurrentActivity());
                    sendSuccess(new JSONObject());
                }
            });
        }
    }

    /**
     * A pageId takes precedence over client_jump_url; failure -1 only when both are empty or
     * params is null.
     */
    public void forwardPage(JSONObject params) {

        if (params == null || (TextUtils.isEmpty(params.optString(pageIdKey))
                && TextUtils.isEmpty(params.optString("client_jump_url")))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            if (!TextUtils.isEmpty(params.optString(pageIdKey))) {
                String pageId = params.optString(pageIdKey);
                final CenterControlData data = new CenterControlData();
                data.setEvt("native://" + pageId);

                CenterControlUtils.forward(data, HsActivityManager.getInstance().getCurrentActivity());
                sendSuccess(new JSONObject());
            } else {
                // 搜索窗口需特殊处理
                String value = params.optString("client_jump_url");
                // The search window value does not navigate: it posts an "open_softkeyboard" event
                // on the default EventBus, replies success and returns.
                if ("searchWindow".equals(value)) {
                    EventAction searchWindow = new EventAction();
                    searchWindow.setAction("open_softkeyboard");
                    EventBus.getDefault().post(searchWindow);
                    sendSuccess(new JSONObject());
                    return;
                }
                // Any other value is used as the event unchanged; absent login_auth_type or
                // icon_name keys become "", which is what the data object receives.
                String loginAuthType = params.optString("login_auth_type");
                String iconName = params.optString("icon_name");
                final CenterControlData data = new CenterControlData();
                data.setEvt(value);
                data.setNeedLogin(loginAuthType);
                data.setText(iconName);
                CenterControlUtils.forward(data, HsActivityManager.getInstance().getCurrentActivity());
                sendSuccess(new JSONObject());
            }
        }
    }

    /**
     * 获取对应页面的配置信息
     */
    public void getLightConfig(JSONObject params) {
        // The module must have the form "group-name", e.g. "home-banner" gives href
        // "home.vhost.light.com/control/banner" with "banner" as the local module name.
        if (params == null || TextUtils.isEmpty(params.optString("module"))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            String module = params.optString("module");
            String url = null;
            try {
                String[] strings = module.split("-");
                // Anything other than exactly two parts, e.g. "a-b-c" or "home", leaves url null
                // and is answered as failure -1.
                if (2 == strings.length) {
                    String href = String.format("%s.vhost.light.com/control/%s", strings[0], strings[1]);
                    url = resolveConfigSource(href, strings[1]);
                }
            } catch (Exception e) {
                HsLog.logException(e);
            }
            if (url == null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(detailKey, "错误的参数");
                    json.put(resultKey, failedValue);
                    sendFailure(json, defaultErrorCode, invalidParamMessage);
                } catch (Exception e) {
                    HsLog.logException(e);
                }
                return;
            }
            // The fetch runs off the main thread; this method returns with no reply, which arrives
            // later through LightHandler.
            Thread tt = new Thread(new LightConfigRunnable(url));
            tt.start();
        }

    }

    /**
     * Both key and value must be non-empty, so an empty string cannot be stored. apply writes
     * asynchronously, and success is sent without waiting for the write and also after a logged
     * exception.
     */
    public void writeData(JSONObject params) {
        if (params == null || TextUtils.isEmpty(params.optString("key")) ||
                TextUtils.isEmpty(params.optString("value"))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            try {
                SharedPreferences.Editor editor =
                        HsActivityManager.getInstance().getCurrentActivity().getSharedPreferences(preferenceName, Context.MODE_PRIVATE).edit();
                editor.putString(params.optString("key"), params.optString("value"));
                editor.apply();
            } catch (Exception e) {
                HsLog.logException(e);
            }
            sendSuccess(new JSONObject());
        }
    }

    /**
     * For an unknown key getString yields null and JSONObject.put with null removes the mapping,
     * so the reply is an empty object rather than a null value.
     */
    public void readData(JSONObject params) {

        if (params == null || TextUtils.isEmpty(params.optString("key"))) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            JSONObject json = new JSONObject();
            try {
                SharedPreferences prefs =
                        HsActivityManager.getInstance().getCurrentActivity().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                // Reads the same private preference file that writeData uses, through the current
                // activity.
                String value = prefs.getString(params.optString("key"), null);
                json.put("value", value);
            } catch (Exception e) {
                HsLog.logException(e);
            }
            sendSuccess(json);
        }
    }

    public void getNativeData(JSONObject param) {
        // Expects {"keys": [..]}; a missing, non-array or empty keys value is failure -1.
        JSONArray params = param == null ? null : param.optJSONArray("keys");
        if (params == null || 0 == params.length()) {
            try {
                JSONObject json = new JSONObject();
                json.put(detailKey, "参数为空");
                json.put(resultKey, failedValue);
                sendFailure(json, defaultErrorCode, invalidParamMessage);
            } catch (Exception e) {
                HsLog.logException(e);
            }
        } else {
            OpenAPIProcessor nativeProcessor = null;
            OpenAPIFactory factory = new OpenAPIFactory();
            // The factory builds the processor by the name "NativeData"; each key is passed to its
            // process method with a null second argument.
            nativeProcessor = (OpenAPIProcessor) factory.createAPI("NativeData");

            JSONObject json = new JSONObject();
            // Each key's result is stored under that key; a key whose processing throws is left
            // out, and a null result is left out too because put removes it, so success may carry
            // fewer keys than asked.
            for (int i = 0; i < params.length(); ++i) {
                String key = params.optString(i);

                try {
                    Object obj = nativeProcessor.process(key, null);
                    json.put(key, obj);
                } catch (Exception e) {
                }
            }
            sendSuccess(json);
        }

    }


    /**
     * Linear scan of the group with case-sensitive equals; a null or empty group means false.
     */
    private boolean isInSelfStockList(String stockCode) {
        boolean result = false;
        ArrayList<StockInfoNew> selfStockList = MyStockTool.getStocksOfGroup(selfStockGroupName);
        if (selfStockList != null && selfStockList.size() != 0) {
            for (StockInfoNew codeInfo : selfStockList) {
                if (stockCode.equals(codeInfo.getCode())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Null or empty input is returned unchanged; toUpperCase uses the default locale.
     */
    private String normalizeStockCode(String stockCode) {
        String result = stockCode;
        if (!TextUtils.isEmpty(stockCode)) {
            result = stockCode.toUpperCase();
        }
        return result;
    }

    /**
     * Static nested class, so it keeps no reference to a LightJSAPI instance and replies only
     * through the static callback helpers.
     */
    static class StockHandler extends Handler {
        public StockHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Only messages with what 3002 and a non-null obj are processed; anything else is
            // answered as an internal-error failure.
            if (3002 == msg.what && msg.obj != null) {
                DataCenterMessage message = (DataCenterMessage) msg.obj;
                String jsonKey = (String) message.getKey();
                List<Stock> stockList = message.getList(new ArrayList());

                // A null key or an empty stock list is answered as failure -1.
                if (jsonKey != null && stockList != null && stockList.size() != 0) {
                    // E.g. "AB12#add" splits into ["AB12", "add"]; "#" has no special meaning in
                    // the regex.
                    String[] arrays = jsonKey.split(separator);

                    if (arrays.length != 2) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put(detailKey, "内部错误");
                            json.put(resultKey, failedValue);
                            sendFailure(json, defaultErrorCode, "内部错误");
                        } catch (Exception e) {
                            HsLog.logException(e);
                        }
                        return;
                    }

                    String code = arrays[0];
                    String action = arrays[1];
                    // Only the matching stocks answer; when none matches, the first one answers alone.
                    List<Stock> matches = new ArrayList<>();
                    for (Stock found : stockList) if (code.equals(found.getCode())) matches.add(found);
                    // E.g. for "AB12" and a list [X1, AB12, AB12] both AB12 entries reply, so the
                    // page gets two replies; for [X1, X2] only X1 is kept, and since its code
                    // differs it ends in the failure 104 branch below.
                    stockList = matches.isEmpty() ? stockList.subList(0, 1) : matches;

                    for (final Stock stock : stockList) {
                        String stockCode = stock.getCode();
                        // A stock with an empty code stops the whole handling with failure 104, so
                        // later stocks in the list are not processed.
                        if (TextUtils.isEmpty(stockCode)) {

                            try {
                                JSONObject json = new JSONObject();
                                json.put(detailKey, "未查到合约代码");
                                json.put(resultKey, failedValue);
                                sendFailure(json, "104", "未查到合约代码");
                            } catch (Exception e) {
                                HsLog.logException(e);
                            }
                            return;
                        }

                        if (code.equals(stockCode)) {
                            // An action other than "add" or "detail" sends no reply for that
                            // stock.
                            if (action.equals(addAction)) {
                                // Adds the code info object carried by the stock, not the
                                // requested string.
                                MyStockTool.addSelfStock(stock.getmCodeInfoNew());

                                try {
                                    JSONObject json = new JSONObject();
                                    json.put(detailKey, "添加成功");
                                    json.put(resultKey, "success");
                                    sendSuccess(json);
                                } catch (JSONException e) {
                                    HsLog.logException(e);
                                }

                            } else if (action.equals(detailAction)) {
                                // Stays null when the stock has no code info, and null is then
                                // passed to the Tool type checks.
                                String stockTypeCode = null;
                                if (stock.getmCodeInfoNew() != null) {
                                    stockTypeCode =
                                            stock.getmCodeInfoNew().getStockTypeCode();
                                }

                                // Futures, option and spot types go to native page "1-6" with the
                                // whole stock as the "stock_key" extra.
                                if (Tool.isFuturesType(stockTypeCode)
                                        || Tool.isOptionType(stockTypeCode)
                                        || Tool.isSpotType(stockTypeCode)) {

                                    Intent intent = new Intent();
                                    intent.putExtra("stock_key", stock);

                                    ForwardUtils.forward(HsActivityManager.getInstance().getCurrentActivity(), "1-6", intent);
                                } else {
                                    // Other types with a null type code navigate nowhere, but
                                    // success is still sent below.
                                    if (stockTypeCode != null) {
                                        Intent intent = new Intent();
                                        String suffix = "";
                                        // Type codes containing "XSHG" get ".SS", those containing
                                        // "XSHE" get ".SZ", and any other gets no suffix.
                                        if (stockTypeCode.contains("XSHG")) {
                                            suffix = ".SS";
                                        } else if (stockTypeCode.contains("XSHE")) {
                                            suffix = ".SZ";
                                        }

                                        // These two steps leave stock and code info with the same
                                        // name whenever either one has a non-empty name,
                                        // preferring the code info name.
                                        if (stock.getmCodeInfoNew() != null &&
                                                !TextUtils.isEmpty(stock.getmCodeInfoNew().getStockName())) {
                                            stock.setStockName(stock.getmCodeInfoNew().getStockName());
                                        }

                                        if (!TextUtils.isEmpty(stock.getStockName()) &&
                                                stock.getmCodeInfoNew() != null) {
                                            stock.getmCodeInfoNew().setStockName(stock.getStockName());
                                        }
                                        String stockcode = "";
                                        if (stock.getmCodeInfoNew() != null) {
                                            stockcode = stock.getmCodeInfoNew().getCode();
                                        }
                                        // Built from the configured base URL plus query fields,
                                        // e.g. code info code "AB12" with an XSHG type gives
                                        // stock_code=AB12.SS; skinColor is "white" only when the
                                        // skin name is "day", otherwise "black".
                                        intent.putExtra("URL", HsConfiguration.getInstance().getAppConfig().getConfig("web_stock_market_url") + "?prod=tzyjhtml5&chnl=" + Tool.getChannel() +
                                                "&stock_code=" + stockcode + suffix + "&user_impType=android&openid=" +
                                                HsConfiguration.getInstance().getUserConfig().getOpenId() + "&skinColor=" +
                                                (SkinManager.getInstance().getSkinName().equals("day") ? "white" : "black"));
                                        intent.putExtra("stock_code", stock.getCode());
                                        intent.putExtra("title", stock.getStockName());
                                        intent.putExtra("stock_key", stock);
                                        ForwardUtils.forward(HsActivityManager.getInstance().getCurrentActivity(), "1-21-31-10", intent);
                                    }
                                }

                                // Sent after either detail branch, including the case where no
                                // page was opened.
                                sendSuccess(new JSONObject());
                            }
                        } else {
                            try {
                                JSONObject json = new JSONObject();
                                json.put(detailKey, "未查到合约代码");
                                json.put(resultKey, failedValue);
                                sendFailure(json, "104", "未查到合约代码");
                            } catch (Exception e) {
                                HsLog.logException(e);
                            }
                        }
                    }
                } else {

                    try {
                        JSONObject json = new JSONObject();
                        json.put(detailKey, "未获取到自选股列表");
                        json.put(resultKey, failedValue);
                        sendFailure(json, defaultErrorCode, "未获取到自选股列表");
                    } catch (Exception e) {
                        HsLog.logException(e);
                    }
                }
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put(detailKey, "内部错误");
                    json.put(resultKey, failedValue);
                    sendFailure(json, defaultErrorCode, "内部错误");
                } catch (Exception e) {
                    HsLog.logException(e);
                }
            }
        }

    }

    /**
     * Computes the remote URL from the href, then replaces it with the local path for the module
     * when the user config asks for local configuration; a null result is treated by
     * getLightConfig as a bad parameter.
     */
    private String resolveConfigSource(String href, String module) {
        String result = LightUtils.getConfigUrl(href);
        if (HsConfiguration.getInstance().getUserConfig().useLocalLightConfig()) {
            result = LightUtils.getLocalConfigPath(HsActivityManager.getInstance().getCurrentActivity(), module);
        }
        return result;
    }

    /**
     * Loads config text on a worker thread from an HTTP URL or a local file path and posts it to a
     * LightHandler on the main looper.
     */
    static class LightConfigRunnable implements Runnable {

        private String source;

        public LightConfigRunnable(String source) {
            this.source = source;
        }

        @Override
        public void run() {
            StringBuilder strBuilder = new StringBuilder();
            // startsWith("http") also matches "https" sources; any other non-null source is read
            // as a file path.
            if (source != null && source.startsWith("http")) {
                //线上json
                try {
                    Request request = new Request.Builder().url(source).build();
                    // try-with-resources closes the response; a non-successful status or a missing
                    // body leaves the builder empty, which is later answered as success with an
                    // empty config string.
                    try (Response response = OkHttpUtils.getClient().newCall(request).execute()) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                strBuilder.append(response.body().string());
                            }
                        }
                    }
                }catch (Exception e) {
                    HsLog.logException(e);
                    // A null builder marks the failure; LightHandler turns a null obj into an
                    // internal-error reply. Only the network path sets it null, so a file
                    // IOException returns whatever text was read before it.
                    strBuilder = null;
                }
            } else if (source != null) {
                //本地文件中的json
                BufferedReader reader = null;
                InputStreamReader isr = null;
                InputStream is = null;
                try {
                    String url = source;
                    File file = new File(url);
                    is = new FileInputStream(file);
                    isr = new InputStreamReader(is);
                    reader = new BufferedReader(isr);
                    String configline;
                    // readLine drops line terminators, so lines are joined without newlines, e.g.
                    // "{" and "\"a\":1}" become "{\"a\":1}".
                    while ((configline =reader.readLine()) != null) {
                        strBuilder.append(configline);
                    }
                }catch (IOException e) {
                    HsLog.logException(e);
                } finally {
                    // Closed from outermost wrapper to innermost stream; a failure while closing
                    // is only logged.
                    try{
                        if(reader != null) {
                            reader.close();
                        }
                        if(isr != null) {
                            isr.close();
                        }
                        if(is != null) {
                            is.close();
                        }
                    }catch (IOException e) {
                        HsLog.logException(e);
                    }
                }
            }

            // A new handler on the main looper, so the reply is delivered on the UI thread.
            Handler handler = new LightHandler(Looper.getMainLooper());
            Message message = handler.obtainMessage();
            message.what = MSG_CONFIG;
            // Null reaches LightHandler only when the network read threw; otherwise the text,
            // possibly empty, is passed on.
            message.obj = strBuilder == null ? null : strBuilder.toString();
            handler.sendMessage(message);
        }
    }

    /**
     * Turns the posted config text into a reply; a null obj always becomes a failure regardless of
     * the message tag.
     */
    static class LightHandler extends  Handler {

        public LightHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(detailKey, "内部错误");
                    json.put(resultKey, failedValue);
                    sendFailure(json, defaultErrorCode, "内部错误");
                } catch (Exception e) {
                    HsLog.logException(e);
                }
                return;
            }

            if (msg.what == MSG_CONFIG) {
                try {
                    JSONObject json = new JSONObject();
                    // The config is sent as a string, not parsed, so the page must parse it
                    // itself.
                    json.put("config", msg.obj);
                    sendSuccess(json);
                } catch (JSONException e) {
                    HsLog.logException(e);
                }
            }
        }
    }

    /**
     * No-op while no callback is set.
     */
    private static void sendSuccess(JSONObject jsonObject) {
        if (pluginCallback != null) {
            pluginCallback.sendSuccessInfoJavascript(jsonObject);
        }
    }

    /**
     * Passes the payload together with the error code and message to the callback; no-op while no
     * callback is set.
     */
    private static void sendFailure(JSONObject jsonObject, String errorCode, String errorMessage) {
        if (pluginCallback != null) {
            pluginCallback.sendFailInfoJavascript(jsonObject, errorCode, errorMessage);
        }
    }
}
