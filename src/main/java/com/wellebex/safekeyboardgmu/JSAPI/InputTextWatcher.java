/*
 * Sends each text change in the secure input field to the JavaScript side as a success payload.
 * The payload holds the current text, its input length under "strength", and the encrypted text.
 * It reads the field held in LightJSAPI.inputText, not the CharSequence it is given, so it reports
 * whichever field is stored there.
 */
package com.wellebex.safekeyboardgmu.JSAPI;

import android.text.Editable;
import android.text.TextWatcher;

import org.json.JSONObject;

class InputTextWatcher implements TextWatcher {
    final LightJSAPI outer;
    final JSONObject params;

    InputTextWatcher(LightJSAPI outer, JSONObject params) {
        this.outer = outer;
        this.params = params;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("text", LightJSAPI.inputText.getText().toString());
            obj.put("strength", LightJSAPI.inputText.getInputLength());
            // Lowercasing means "Plain" also matches. A null params, or any other textShow value,
            // fills in cipherText.
            if (params != null && params.optString("textShow", "").toLowerCase().equals("plain")) {
                obj.put("cipherText", "");
            } else {
                // A null encrypted text is sent as an empty string.
                obj.put("cipherText", LightJSAPI.inputText.getEncryptedText() != null ? LightJSAPI.inputText.getEncryptedText() : "");
            }
            if (LightJSAPI.pluginCallback != null) {
                LightJSAPI.pluginCallback.sendSuccessInfoJavascript(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
