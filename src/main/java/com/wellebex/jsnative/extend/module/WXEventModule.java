package com.wellebex.jsnative.extend.module;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.wellebex.gmubase.manager.GmuManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXModule;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEventModule extends WXModule {

    private static final String weexCategory = "com.wellebex.android.intent.category.WEEX";
    private static final String weexAction = "com.wellebex.android.intent.action.WEEX";
    private static final String keyQiiSortingField = "key_qii_sorting_field";// 排序字段
    private static final String keyQiiFields = "key_qii_fields"; //返回字段
    private static final String qiiSortingOrderType = "qii_sorting_order_type";//排序方式
    private static final String qiiSortingMarketType = "qii_sorting_market_type";//市场
    private static final String specialMarket = "special_market";//特殊品种类型

    //板块分时和涨跌排行榜参数Key值
    private static final String stockCodeKey = "stockCode"; //股票代码
    private static final String stockNameKey = "stockName"; //股票名称
    private static final String stockTypeKey = "stocktype"; //股票类型
    private static final String fallCountKey = "fallCount"; //下跌数量
    private static final String flatCountKey = "flatCount";
    private static final String riseCountKey = "riseCount"; //上涨数量
    private static final String preClosePriceKey = "pre_close_price";//昨收价字段key
    private static final String startPageKey = "startPage";//第一个页面的url

    /**
     * 跳转到指定jsnative页面
     */
    @JSMethod(uiThread = true)
    public void openJsNativePage(String startPage, String params) {
        // A null or empty startPage returns before any page is opened or any event is fired.
        if (TextUtils.isEmpty(startPage)) {
            return;
        }
        String scheme = Uri.parse(startPage).getScheme();
        StringBuilder gmuParams = new StringBuilder();
        if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme) || TextUtils.equals("file", scheme)) {
            //带前缀字段，直接拼接
            gmuParams.append(startPage);
        } else {
            gmuParams.append(startPage);
        }
        try {
            String pageId = "jsnative";
            // newParams stays null when params is null, and it is passed to openGmu as it is.
            JSONObject newParams = null;
            if (params != null) {
                // If params is not valid JSON, or landscape holds a value that cannot be read as a
                // boolean, a JSONException is thrown. The page is then not opened, but the event
                // below still fires.
                newParams = new JSONObject(params);
                if (newParams.has("landscape")) {
                    // native页中，这一个字段专门用来标记横向跳转的
                    if (newParams.getBoolean("landscape")) {
                        // 如果用户传了true，标记为真。
                        // 这里只传true，因为"landscape" = false等价于用户没传，走默认处理即可。
                        pageId = "jsnativeLandscape";
                    }
                }
            }
            GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://" + pageId + "?startPage="
                    + URLEncoder.encode(gmuParams.toString()), newParams, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The event fires only when a script has registered an "event" listener on this module.
        // Its payload is three fixed placeholder strings.
        if (mWXSDKInstance.checkModuleEventRegistered("event", WXEventModule.this)) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("param1", "param1");
            event.put("param2", "param2");
            event.put("param3", "param3");
            mWXSDKInstance.fireModuleEvent("event", WXEventModule.this, event);
        }
    }

    /**
     * 跳转到指定的gmu页面
     */
    @JSMethod(uiThread = true)
    public void openGmuPage(String pageName, String paramsStr) {
        // A null or empty pageName returns without opening a page or firing the event.
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        // commonParams becomes the page's JSON parameters. With no paramsStr it stays empty, so
        // the page gets an empty JSON object and a null bundle.
        com.alibaba.fastjson.JSONObject commonParams = new com.alibaba.fastjson.JSONObject();

        Bundle bundle = null;
        JSONObject gmuParams = new JSONObject();
        if (!TextUtils.isEmpty(paramsStr)) {
            // paramsStr is parsed with fastjson, and a parse failure thrown here is not caught by
            // this method.
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(paramsStr);
            // The futures ranking page reads its options from a Bundle instead of JSON, so
            // commonParams stays empty for it.
            if (pageName.equals("futurerank")) {//期货榜单
                bundle = new Bundle();
                if (jsonObject.containsKey("title")) {
                    bundle.putString("title", jsonObject.getString("title"));
                }
                if (jsonObject.containsKey("relatedIndex")) {
                    bundle.putString("relatedIndex", jsonObject.getString("relatedIndex"));
                } else {
                    // relatedIndex is always put in the bundle, as an empty string when it is not
                    // given.
                    bundle.putString("relatedIndex", "");
                }
                if (jsonObject.containsKey("sortId")) {
                    // Sort ids are upper-cased with Locale.ROOT so the result does not depend on
                    // the device locale. For example, "px_change" becomes "PX_CHANGE".
                    bundle.putString(keyQiiSortingField, jsonObject.getString("sortId").toUpperCase(Locale.ROOT));
                }
                if (jsonObject.containsKey("fields")) {
                    JSONArray fieldsObject = jsonObject.getJSONArray("fields");
                    // The fields array is copied element by element, as strings, into a String[]
                    // of the same size.
                    String[] fields = new String[fieldsObject.size()];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = fieldsObject.getString(i);
                    }
                    bundle.putStringArray(keyQiiFields, fields);
                }
                // These three entries are set whatever the input: order type "1", isFromFund
                // "true" and showSpecialTags true.
                bundle.putString(qiiSortingOrderType, "1");
                bundle.putString("isFromFund", "true");
                bundle.putBoolean("showSpecialTags", true);
                if (jsonObject.containsKey("market")) {
                    // The single market string is wrapped in a one-element array because this key
                    // holds a string array.
                    String[] multiMarket = new String[]{jsonObject.getString("market")};
                    bundle.putStringArray(qiiSortingMarketType, multiMarket);
                }
            } else if (pageName.equals("block_stocks") || pageName.equals("stock_rank") || pageName.equals("block_rank"))  {//个股分时或者涨跌排行榜
                if (jsonObject.containsKey("title")) {
                    commonParams.put("title", jsonObject.getString("title"));
                }
                if (jsonObject.containsKey("specialMarker")) {
                    if (pageName.equals("block_stocks")) {
                        commonParams.put(specialMarket, jsonObject.getString("specialMarker"));
                    } else {
                        commonParams.put("specialMarker", jsonObject.getString("specialMarker"));
                    }
                }
                if (jsonObject.containsKey("sortId")) {
                    if (pageName.equals("block_rank") ) {
                        commonParams.put("sortIds_", jsonObject.getString("sortId").toUpperCase(Locale.ROOT));
                    } else {
                        commonParams.put("sortId", jsonObject.getString("sortId").toUpperCase(Locale.ROOT));
                    }

                }
                if (jsonObject.containsKey("markets")) {
                    if (pageName.equals("block_rank") ) {
                        commonParams.put("markets_block", jsonObject.getJSONArray("markets"));
                    } else {
                        commonParams.put("markets", jsonObject.getJSONArray("markets"));
                    }

                }
                if (jsonObject.containsKey("orderType")) {
                    if (pageName.equals("block_rank") ) {
                        commonParams.put("orderType_", jsonObject.getString("orderType"));
                    } else {
                        commonParams.put("orderType", jsonObject.getString("orderType"));
                    }

                }
                if (jsonObject.containsKey("block")) {
                    // block is passed through as a nested JSON object.
                    commonParams.put("block", jsonObject.getJSONObject("block"));
                }
                // The remaining values are copied as strings: stockCode, stockName, codeType
                // becomes stocktype, the three counts, and preClosePrice becomes pre_close_price.
                // Numbers sent by the script arrive as their string form.
                if (jsonObject.containsKey("stockCode")) {
                    commonParams.put(stockCodeKey, jsonObject.getString("stockCode"));
                }
                if (jsonObject.containsKey("stockName")) {
                    commonParams.put(stockNameKey, jsonObject.getString("stockName"));
                }
                if (jsonObject.containsKey("codeType")) {
                    commonParams.put(stockTypeKey, jsonObject.getString("codeType"));
                }
                if (jsonObject.containsKey("fallCount")) {
                    commonParams.put(fallCountKey, jsonObject.getString("fallCount"));
                }
                if (jsonObject.containsKey("flatCount")) {
                    commonParams.put(flatCountKey, jsonObject.getString("flatCount"));
                }
                if (jsonObject.containsKey("riseCount")) {
                    commonParams.put(riseCountKey, jsonObject.getString("riseCount"));
                }
                if (jsonObject.containsKey("preClosePrice")) {
                    commonParams.put(preClosePriceKey, jsonObject.getString("preClosePrice"));
                }
                if (jsonObject.containsKey("startPage")) {
                    commonParams.put(startPageKey, jsonObject.getString("startPage"));
                }
            } else {
                // Any other page gets the parsed object unchanged as its parameters.
                commonParams = jsonObject;
            }
            if (jsonObject.containsKey("pageId") && !TextUtils.isEmpty(jsonObject.getString("pageId"))) {
                pageName = pageName + "#" + jsonObject.getString("pageId");
            }
        }
        try {
            // The fastjson object is converted to an org.json object by serialising it and parsing
            // the result. If that fails, gmuParams stays the empty object created above.
            gmuParams = new JSONObject(commonParams.toJSONString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // bundle is non-null only for futurerank when parameters were given.
        GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://" + pageName, gmuParams, bundle);

        // fire event
        if (mWXSDKInstance.checkModuleEventRegistered("event", WXEventModule.this)) {
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put("param1", "param1");
            event.put("param2", "param2");
            event.put("param3", "param3");
            mWXSDKInstance.fireModuleEvent("event", WXEventModule.this, event);
        }
    }
}
