/*
 * Builds the {info, data} answer of a synchronous JS API call in one JSONObject that the generate
 * methods fill and toString serializes. Each generate method returns this, so a call chains into
 * toString. Calling both keeps the last "info" but also keeps any "data" a success call added.
 */
package com.wellebex.JSAPI;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer of a synchronous JS API call, {info, data} as the async callbacks send it; toString is its JSON. */
public class HSJSSyncResult {
    private final JSONObject result = new JSONObject();

    public HSJSSyncResult generateSuccessInfo(JSONObject data) {
        try {
            result.put("info", new JSONObject().put("error_code", "0").put("error_message", "success"));
            // "data" is left out for a null or empty object, so an empty success is just
            // {"info":{...}}.
            if (data != null && data.length() > 0) result.put("data", data);
        } catch (JSONException ignored) {
        }
        return this;
    }

    public HSJSSyncResult generateFailInfo(JSONObject error, String errorCode, String errorExtinfo) {
        try {
            // error_code and error_no carry the same code. error_info falls back to the code's
            // message when no error object is given, and putOpt drops null values, so an unknown
            // code gives no error_message.
            result.put("info", new JSONObject().put("error_code", errorCode).put("error_no", errorCode)
                    .putOpt("error_info", error != null ? error : JSErrors.ERROR_MAP.get(errorCode))
                    .putOpt("error_message", JSErrors.ERROR_MAP.get(errorCode)).putOpt("error_extinfo", errorExtinfo));
        } catch (JSONException ignored) {
        }
        return this;
    }

    @Override
    public String toString() {
        return result.toString();
    }
}
