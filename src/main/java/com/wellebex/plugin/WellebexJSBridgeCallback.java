package com.wellebex.plugin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one JS API call of a web page: the result {info, data} goes to the page's
 * LightJSBridge.callbackFromNative with the call's callback id (error_code "0" is success).
 */
public class WellebexJSBridgeCallback implements IPluginCallback {
    private final WebView mWebView;
    private final String mCallbackId;

    public WellebexJSBridgeCallback(WebView webView, String callbackId) {
        mWebView = webView;
        mCallbackId = callbackId;
    }

    public WebView getmWebView() {
        return mWebView;
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject data) {
        send(info("0", "success", null, null, null), data != null && data.length() > 0 ? data : null);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray data) {
        send(info("0", "success", null, null, null), data);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject error, String errorCode, String errorExtinfo) {
        if (error != null && (errorExtinfo == null || errorExtinfo.isEmpty())) {
            send(info("10004", error.toString(), errorCode, error, JSErrors.ERROR_MAP.get("10004")), null);
        } else {
            send(info(errorCode, JSErrors.ERROR_MAP.get(errorCode), errorCode, JSErrors.ERROR_MAP.get(errorCode), errorExtinfo), null);
        }
    }

    @Override
    public void sendFailInfoJavascript(String error, String errorCode, String errorNo, String errorExtinfo) {
        send(info(errorCode, error, errorNo, error, errorExtinfo), null);
    }

    @Override
    public void sendFailInfoJavascript(String errorCode, String error) {
        send(info(errorCode, error, errorCode, error, error), null);
    }

    private static JSONObject info(String code, String message, String errorNo, Object errorInfo, String extinfo) {
        JSONObject info = new JSONObject();
        try {
            info.put("error_code", code).putOpt("error_message", message).putOpt("error_no", errorNo)
                    .putOpt("error_info", errorInfo).putOpt("error_extinfo", extinfo);
        } catch (JSONException ignored) {
        }
        return info;
    }

    private void send(JSONObject info, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("info", info).putOpt("data", data);
        } catch (JSONException ignored) {
        }
        final String script = "LightJSBridge.callbackFromNative(" + JSONObject.quote(mCallbackId) + "," + result + ")";
        Runnable run = new Runnable() {
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) run.run();
        else new Handler(Looper.getMainLooper()).post(run);
    }
}
