// Stand-in for the Weex SDK's WXUtils (no native renderer).
package org.apache.weex.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class WXUtils {
    /** The parsed object, or null when the text is no JSON object. */
    public static JSONObject getJSONObject(String json) {
        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
    }
}
