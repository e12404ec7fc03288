/*
 * Each instance keeps one call's callback id and its mini app's key. Every success or failure
 * method builds an info object with info() and wraps it, with optional data, in send(). deliver()
 * then runs the resulting script on the bridge that is looked up by the app key at that moment. If
 * no bridge exists for the key, the answer is dropped.
 */
package com.wellebex.miniapp;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one mini-app JS API call: the result {info, data} goes to LightJSBridge.callbackFromNative
 * with the call's callback id, on the bridge of the mini app.
 */
public class HSJSBridgeCallback implements IPluginCallback {
    private final String callbackId;
    private final String pageId;
    private final String appKey;

    public HSJSBridgeCallback(String callbackId, String pageId, String appKey) {
        this.callbackId = callbackId;
        this.pageId = pageId;
        this.appKey = appKey;
    }

    /** The URL of the mini app's bundle: relative URLs of its calls resolve against it. */
    @Override
    public String getBundleUrl() {
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(appKey);
        return bridge == null ? null : bridge.getInfo().getBundleUrl();
    }

    @Override
    public void sendSuccessInfoJavascript(JSONObject data) {
        // An empty object counts as no data, so the "data" key is left out of the result.
        send(info("0", "success", null, null, null), data != null && data.length() > 0 ? data : null);
    }

    @Override
    public void sendSuccessInfoJavascript(JSONArray data) {
        send(info("0", "success", null, null, null), data);
    }

    @Override
    public void sendFailInfoJavascript(JSONObject error, String errorCode, String errorExtinfo) {
        if (error != null && (errorExtinfo == null || errorExtinfo.isEmpty())) {
            // A JSON error without extinfo is reported under the fixed code "10004", with the
            // error's text as message and the caller's code moved to error_no.
            send(info("10004", error.toString(), errorCode, error, "API内部错误:API内部处理失败"), null);
        } else {
            // Otherwise the message and error_info both come from JSErrors.ERROR_MAP for the code;
            // a code the map lacks gives null, and putOpt then omits both keys.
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
            // putOpt skips null values, so absent fields are left out rather than sent as JSON
            // null; only error_code is always written.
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
        // quote turns the id into a JS string literal; for example, id cb1 with a plain success
        // gives
        // LightJSBridge.callbackFromNative("cb1",{"info":{"error_code":"0","error_message":"success"}}).
        deliver("LightJSBridge.callbackFromNative(" + JSONObject.quote(callbackId) + "," + result + ")");
    }

    /** Runs the answer's script on the mini app's bridge. */
    protected void deliver(String script) {
        ILMAJSBridge bridge = LMAJSCoreManager.getInstance().getBridge(appKey);
        // Subclasses may override deliver to send the script elsewhere; the bridge is fetched per
        // answer, not cached.
        if (bridge != null) bridge.loadUrl(script);
    }
}
