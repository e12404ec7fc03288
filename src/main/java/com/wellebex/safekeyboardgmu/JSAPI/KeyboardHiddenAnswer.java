/*
 * Relays the keyboard's input-finished event to the JavaScript side, putting the string it
 * receives under "finishedText". Nothing is sent while no plugin callback is set, and JSON errors
 * are only printed.
 */
package com.wellebex.safekeyboardgmu.JSAPI;

import com.wellebex.safekeyboardgmu.keyboard.SafeInputText;

import org.json.JSONObject;

class KeyboardHiddenAnswer implements SafeInputText.KeyboardHiddenListener {
    final LightJSAPI outer;

    KeyboardHiddenAnswer(LightJSAPI outer) {
        this.outer = outer;
    }

    @Override
    public void onInputFinished(String finishedDate) {
        try {
            if (LightJSAPI.pluginCallback != null) {
                JSONObject obj = new JSONObject();
                obj.put("finishedText", finishedDate);
                LightJSAPI.pluginCallback.sendSuccessInfoJavascript(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
