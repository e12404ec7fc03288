package com.wellebex.gmubase.utils;

import org.json.JSONObject;

/** Reading values out of JSON objects. */
public class JOSNUtil {
    /** The value as text, "" when missing or null (never null). */
    public static String optString(JSONObject json, String key) {
        Object value = json == null ? null : json.opt(key);
        return value == null || value == JSONObject.NULL ? "" : String.valueOf(value);
    }

    /** The value as text when it is a string, number or boolean, else null. */
    public static String toString(JSONObject json, String key) {
        return json == null ? null : BaseTool.toString(json.opt(key));
    }
}
