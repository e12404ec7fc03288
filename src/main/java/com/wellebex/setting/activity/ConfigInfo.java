package com.wellebex.setting.activity;

import org.json.JSONException;
import org.json.JSONObject;

/** Config values a server sent (a JSON object). */
public class ConfigInfo extends JSONObject {
    public ConfigInfo(String json) throws JSONException {
        super(json);
    }
}
