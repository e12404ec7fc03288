package com.wellebex.JSAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a JS API plug-in sends its answer. Implementers deliver the answer to their caller (JS, a
 * Weex callback); one that only takes onSuccessed/onFailed gets {resultCode, resultMessage, data}.
 */
public interface IPluginCallback {
    default String getBundleUrl() {
        return null;
    }

    default void onSuccessed(JSONObject result) {
    }

    default void onFailed(JSONObject result) {
    }

    default void sendSuccessInfoJavascript(JSONObject data) {
        onSuccessed(result("0", "success", data));
    }

    default void sendSuccessInfoJavascript(JSONArray data) {
        onSuccessed(result("0", "success", data));
    }

    default void sendFailInfoJavascript(JSONObject error, String errorCode, String errorExtinfo) {
        onFailed(result(errorCode, errorExtinfo, error));
    }

    default void sendFailInfoJavascript(String error, String errorCode, String errorNo, String errorExtinfo) {
        onFailed(result(errorCode, error, null));
    }

    default void sendFailInfoJavascript(String errorCode, String error) {
        onFailed(result(errorCode, error, null));
    }

    private static JSONObject result(String code, String message, Object data) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", code).put("resultMessage", message).putOpt("data", data);
        } catch (JSONException ignored) {
        }
        return result;
    }
}
