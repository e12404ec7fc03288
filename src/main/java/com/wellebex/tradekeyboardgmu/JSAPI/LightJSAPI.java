/*
 * Bridges script calls to three native trading keyboards (volume, price and search), selected by
 * the "type" field of the incoming JSON. dispatch validates the parameters, then posts the opening
 * work to the main thread. For volume and price it also registers a click listener that turns each
 * key press into a JSON reply with "action", "content" and "index" fields. dismiss closes the
 * matching keyboard on the main thread. All replies go through the static pluginCallback, so
 * setPluginCallback must run first or every reply and failure report is silently skipped.
 */
package com.wellebex.tradekeyboardgmu.JSAPI;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.tradekeyboardgmu.tradekeyboard.tradecode.TradeCodeKeyboardManager;
import com.wellebex.tradekeyboardgmu.tradekeyboard.tradeprice.TradePriceKeyboardManager;
import com.wellebex.tradekeyboardgmu.tradekeyboard.tradevolume.TradeVolumeKeyboardManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Static, so it is shared by every LightJSAPI instance; the listeners read it at click time,
     * so replacing it later redirects replies from keyboards that are already open.
     */
    static IPluginCallback pluginCallback;

    public static void setPluginCallback(IPluginCallback callback) {
        pluginCallback = callback;
    }

    /**
     * 打开键盘
     */
    public void dispatch(final JSONObject params) {
        // A null params object fails with code 10001 and returns without opening any keyboard.
        if (null == params) {
            if (null != pluginCallback)
                pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");

            return;
        }
        // A missing "type" key gets the same 10001 failure; a present but unexpected value is
        // reported later with 10002.
        if (!params.has("type")) {
            if (null != pluginCallback)
                pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:");

            return;
        }
        // optString converts non-string values, so a numeric type such as 5 becomes "5" and falls
        // through to the 10002 branch; matching ignores case, so "VOLUME" opens the volume
        // keyboard.
        String type = params.optString("type", "");

        if ("volume".equalsIgnoreCase(type)) {
            // Android views may only be touched on the main thread, so the work is posted there;
            // dispatch returns before the keyboard opens and sends no reply for the opening
            // itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TradeVolumeKeyboardManager.getInstance().open(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                            params);

                    // The listener is set after open and replaced on every dispatch, so only the
                    // newest listener reports clicks.
                    TradeVolumeKeyboardManager.getInstance().setClickListener(new TradeVolumeKeyboardManager.TradeVolumeKeyboardClickListener() {
                        @Override
                        public void onKeyClick(String key) {
                            try {
                                if (null != pluginCallback) {
                                    // For volume, function keys are matched ignoring case and sent
                                    // as an action with empty content and index -1; any other key,
                                    // e.g. "7", is sent as content "7" with an empty action.
                                    if ("plus".equalsIgnoreCase(key) ||
                                            "minus".equalsIgnoreCase(key) ||
                                            "hidden".equalsIgnoreCase(key) ||
                                            "del".equalsIgnoreCase(key)) {

                                        JSONObject json = new JSONObject();
                                        json.put("action", key);
                                        json.put("content", "");
                                        json.put("index", -1);
                                        pluginCallback.sendSuccessInfoJavascript(json);
                                    } else {
                                        JSONObject json = new JSONObject();
                                        json.put("content", key);
                                        json.put("action", "");
                                        json.put("index", -1);
                                        pluginCallback.sendSuccessInfoJavascript(json);
                                    }
                                }
                            } catch (Exception e) {
                                // A JSON failure is only logged, so the script receives no reply
                                // for that click.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else if ("price".equalsIgnoreCase(type)) {
            // "buttons" and "describe" are optional; if either is absent or has the wrong type,
            // the error is logged and null is passed to init.
            JSONArray jsonArray = null;
            String describes = null;
            if (null != params && params.has("buttons")) {
                try {
                    jsonArray = params.getJSONArray("buttons");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (null != params && params.has("describe")) {
                try {
                    describes = params.getString("describe");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            final JSONArray finalJsonArray = jsonArray;
            final String finalDescribes = describes;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TradePriceKeyboardManager.getInstance().init(HybridCore.getInstance().getPageManager().getCurrentActivity(), finalJsonArray, finalDescribes);

                    TradePriceKeyboardManager.getInstance().setClickListener(new TradePriceKeyboardManager.TradePriceKeyboardClickListener() {
                        @Override
                        public void onKeyClick(String key) {
                            try {
                                if (null != pluginCallback) {
                                    JSONObject json = new JSONObject();
                                    // Unlike the volume branch, these names are compared
                                    // case-sensitively, so "PLUS" would be reported as content
                                    // rather than as an action.
                                    if ("plus".equals(key) ||
                                            "minus".equals(key) ||
                                            "hidden".equals(key) ||
                                            "del".equals(key)) {

                                        json.put("action", key);
                                        json.put("content", "");
                                        json.put("index", -1);
                                    } else {
                                        // A key such as "index2" has its five-letter prefix
                                        // stripped and is reported with index "2" as a string,
                                        // while the other branches use the integer -1; a bare
                                        // "index" yields an empty string.
                                        if (key.startsWith("index")) {
                                            String index = key.substring(5);

                                            json.put("index", index);
                                            json.put("content", "");
                                            json.put("action", "");
                                        } else {
                                            json.put("content", key);
                                            json.put("index", -1);
                                            json.put("action", "");
                                        }
                                    }
                                    pluginCallback.sendSuccessInfoJavascript(json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
        else if("search".equalsIgnoreCase(type)){

            // "content" and "funcKey" are optional, with the same log-and-pass-null handling as
            // the price parameters.
            String defaultContent =null;
            JSONArray jsonArray = null;
            if (null != params && params.has("content")) {
                try {
                    defaultContent = params.getString("content");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (null != params && params.has("funcKey")) {
                try {
                    jsonArray = params.getJSONArray("funcKey");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            final String finalDefaultContent = defaultContent;
            final JSONArray finalJsonArray = jsonArray;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // This branch registers no click listener; the current callback is handed to
                    // the manager just before show, so a later setPluginCallback does not reach it
                    // until the next dispatch.
                    TradeCodeKeyboardManager.setPluginCallback(pluginCallback);
                    TradeCodeKeyboardManager.getInstance().show(HybridCore.getInstance().getPageManager().getCurrentActivity(), finalDefaultContent, finalJsonArray);
                }
            });
        }
        else{
            // An unrecognised type fails with code 10002, but only when a callback has been set.
            if (null != pluginCallback)
                pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[type]参数不正确");
        }
    }

    /**
     * 关闭键盘
     */
    public void dismiss(final JSONObject params) {
        // Unlike dispatch, dismiss sends no failure for null params, a missing type or an unknown
        // type; it simply does nothing.
        if (null == params) {
            return;
        }
        if (!params.has("type")) {
            return;
        }

        String type = params.optString("type", "");
        if ("volume".equalsIgnoreCase(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // After the volume keyboard closes, a synthetic "hidden" action shaped like a
                    // hidden-key press is sent, so the script can handle both the same way.
                    TradeVolumeKeyboardManager.getInstance().dismiss();
                    try {
                        if (null != pluginCallback) {
                            JSONObject json = new JSONObject();
                            json.put("action", "hidden");
                            json.put("content", "");
                            json.put("index", -1);

                            pluginCallback.sendSuccessInfoJavascript(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if ("price".equalsIgnoreCase(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The price and search dismissals send no reply from this class.
                    TradePriceKeyboardManager.getInstance().hide();
                }
            });
        }
        else if ("search".equalsIgnoreCase(type)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TradeCodeKeyboardManager.getInstance().dismiss();
                }
            });
        }

    }
}
