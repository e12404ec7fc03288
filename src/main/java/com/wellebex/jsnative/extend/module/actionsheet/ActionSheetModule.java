/*
 * Connects a script call to an ActionSheet. It parses the JSON string, registers a listener that
 * turns each outcome into a callback map, and shows the sheet. The callback receives result
 * "success" with index and message, "cancel" with null data, or "error" with the error text as
 * data.
 */
package com.wellebex.jsnative.extend.module.actionsheet;

import com.alibaba.fastjson.JSONObject;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

public class ActionSheetModule extends WXModule {

    @JSMethod(uiThread = true)
    public void showActionSheet(String data, final JSCallback callback) {

        // data is parsed with fastjson, and a parse failure is thrown before any sheet is built.
        JSONObject json = JSONObject.parseObject(data);
        final ActionSheet sheet = new ActionSheet();
        sheet.setActionListener(new ActionSheet.ActionListener() {
            @Override
            public void onItemSelected(int index, String message) {
                // For example, choosing the second item "Delete" gives {result: "success", data:
                // {index: 1, message: "Delete"}}.
                Map<String, Object> map = new HashMap(2);
                map.put("index", index);
                map.put("message", message);
                Map<String, Object> callbackMap = new HashMap(2);
                callbackMap.put("result", "success");
                callbackMap.put("data", map);
                callback.invoke(callbackMap);
            }

            @Override
            public void onCancel() {
                Map<String, Object> map = new HashMap(2);
                map.put("result", "cancel");
                map.put("data", null);
                callback.invoke(map);
            }

            @Override
            public void onError(String error) {
                Map<String, Object> map = new HashMap(2);
                map.put("result", "error");
                map.put("data", error);
                callback.invoke(map);
            }
        });
        sheet.show(mWXSDKInstance.getContext(), json);
    }

}
