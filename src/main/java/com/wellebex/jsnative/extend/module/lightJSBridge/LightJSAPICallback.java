/*
 * Reports the outcome of a native plugin call back to a Weex JavaScript callback. Each result is
 * built as an org.json object with an "info" block and, on success, an optional "data" block. It
 * is then re-parsed into a fastjson object through its string form and passed to the callback with
 * invokeAndKeepAlive. A static list holds every instance that has a non-null callback, and an
 * instance leaves the list once it has delivered a result.
 */
package com.wellebex.jsnative.extend.module.lightJSBridge;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.JSAPI.JSErrors;

import java.util.ArrayList;
import java.util.List;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPICallback implements IPluginCallback {
	private JSCallback callback = null;
	private String bundleUrl = null;
    // Holds callbacks until a result has been delivered to them
    private static List<LightJSAPICallback> liveList = new ArrayList<>();

	public LightJSAPICallback(JSCallback callback) {
		this.callback = callback;
		// Instances without a callback are never listed, so the send methods have nothing to
		// remove for them.
		if (callback != null) {
			liveList.add(this);
		}
	}

	/**
	 * The instance must be non-null, because its bundle URL is read right away.
	 */
	public LightJSAPICallback(JSCallback callback, WXSDKInstance instance) {
		this(callback);
		bundleUrl = instance.getBundleUrl();
	}

	public JSCallback getCallback() {
		return callback;
	}

	@Override
	public String getBundleUrl() {
		return bundleUrl;
	}

	@Override
	public void sendSuccessInfoJavascript(JSONObject data) {
		JSONObject result = new JSONObject();
		JSONObject info;
		try {
			info = new JSONObject();
			info.put("error_code", "0");
			info.put("error_message", "success");
			result.put("info", info);

			// An empty object serialises as "{}", so an empty result is sent with no "data" key at
			// all.
			if (data != null && !data.toString().equals("{}")) {
				result.put("data", data);
            }

			if (callback != null) {
                // The org.json tree is converted to the fastjson type the Weex callback takes by
                // writing it to text and parsing it again.
                com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(result.toString());
                callback.invokeAndKeepAlive(resultObj);
                liveList.remove(this);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendSuccessInfoJavascript(JSONArray data) {
		JSONObject result = new JSONObject();
		JSONObject info;
		try {
			info = new JSONObject();
			info.put("error_code", "0");
			info.put("error_message", "success");
			result.put("info", info);
			// Unlike the object overload, an empty array is still attached as "data".
			if (data != null) {
				result.put("data", data);
            }

			if (callback != null) {
                com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(result.toString());
                callback.invokeAndKeepAlive(resultObj);
                liveList.remove(this);
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void sendFailInfoJavascript(JSONObject error, String errorCode, String errorExtinfo) {
		JSONObject result = new JSONObject();
		JSONObject info;
		try {
			// A non-null error object with no extra info is sent under the fixed code "10004". The
			// caller's code goes only into "error_no", and the error's text becomes
			// "error_message".
			if (error != null && TextUtils.isEmpty(errorExtinfo)) {
				info = new JSONObject();
				info.put("error_code", "10004");
				info.put("error_no", errorCode);
				info.put("error_info", error);
				info.put("error_message", error.toString());
				info.put("error_extinfo", "API\u5185\u90e8\u9519\u8bef:API\u5185\u90e8\u5904\u7406\u5931\u8d25");
				result.put("info", info);

			} else {
				info = new JSONObject();
				info.put("error_code", errorCode);
				info.put("error_no", errorCode);
				// The text comes from the code-to-message map. With org.json, putting null removes
				// the key, so an unmapped code leaves out "error_info" and "error_message".
				info.put("error_info", JSErrors.ERROR_MAP.get(errorCode));
				info.put("error_message", JSErrors.ERROR_MAP.get(errorCode));
				info.put("error_extinfo", errorExtinfo);
				result.put("info", info);
			}

			if (callback != null) {
                com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(result.toString());
                callback.invokeAndKeepAlive(resultObj);
                liveList.remove(this);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendFailInfoJavascript(String error, String errorCode, String errorNo, String errorExtinfo) {
		JSONObject result = new JSONObject();
		JSONObject info;
		try {
			info = new JSONObject();
			info.put("error_code", errorCode);
			info.put("error_no", errorNo);
			info.put("error_info", error);
			info.put("error_message", error);
			info.put("error_extinfo", errorExtinfo);
			result.put("info", info);

			if (callback != null) {
                com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(result.toString());
                callback.invokeAndKeepAlive(resultObj);
                liveList.remove(this);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void sendFailInfoJavascript(String errorCode, String error) {
		JSONObject result = new JSONObject();
		JSONObject info;
		try {
			info = new JSONObject();
			info.put("error_code", errorCode);
			info.put("error_no", errorCode);
			info.put("error_info", error);
			info.put("error_message", error);

			// This overload takes no separate extra info, so the error text fills all three text
			// fields.
			info.put("error_extinfo", error);
			result.put("info", info);

			if (callback != null) {
                com.alibaba.fastjson.JSONObject resultObj = JSON.parseObject(result.toString());
                callback.invokeAndKeepAlive(resultObj);
                liveList.remove(this);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
