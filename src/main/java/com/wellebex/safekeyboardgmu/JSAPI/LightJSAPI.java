/*
 * Bridges JavaScript calls to one shared SafeInputText. showKeyboard builds a fresh field from the
 * JSON params, covering display mode, title, touch behaviour, key layout, shuffling and
 * encryption. It then shows the field and attaches an InputTextWatcher, while finishInput hides
 * the field and reports completion. The field and the plugin callback are static, so all instances
 * share them and the listeners read them directly. Until setPluginCallback supplies a callback,
 * every send is skipped.
 */
package com.wellebex.safekeyboardgmu.JSAPI;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.safekeyboardgmu.keyboard.KeyboardManager;
import com.wellebex.safekeyboardgmu.keyboard.SafeInputText;
import com.wellebex.safekeyboardgmu.utils.Constant;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class LightJSAPI {
    /**
     * Replaced on each showKeyboard call that gets past the already-shown check, and read by
     * InputTextWatcher.
     */
    static SafeInputText inputText;

    static IPluginCallback pluginCallback;

    public static void setPluginCallback(IPluginCallback mPluginCallback) {
        pluginCallback = mPluginCallback;
    }

    public void showKeyboard(final JSONObject params) {
        if (inputText != null) {
            // Returns early while the keyboard is up, so a second call with different params is
            // ignored until the keyboard hides.
            if (inputText.isKeyboardShown()) {
                return;
            }
        }
        FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        // The old field is cleared and hidden before it is dropped, so its text and keyboard do
        // not linger behind the new one.
        if (inputText != null) {
            inputText.setText("");
            inputText.hideKeyboardIfShown();
            inputText = null;
        }

        String textShow = "";
        String encryptMode = "";
        String secretKey = "";
        String disorder = "";
        String disorderEffect = "";
        String pressEffect = "";
        String keyboardType = "";
        String titleText = "";// 安全键盘的标题文字
        int strength = -1;

        if (params != null) {
            keyboardType = params.optString("keyboardType", "");
            // Set before the SafeInputText is built. The check is case-sensitive here, unlike the
            // lowercased split below, and any value containing idcard sets the flag.
            if (keyboardType.contains("idcard")) {
                KeyboardManager.setChangePassguardFlag(true);
            } else {
                KeyboardManager.setChangePassguardFlag(false);
            }
        }

        inputText = new SafeInputText(activity);
        inputText.setHiddenListener(new KeyboardHiddenAnswer(this));


        if (params != null) {
            textShow = params.optString("textShow", "");
            disorder = params.optString("disorder", "none");
            disorderEffect = params.optString("disorderEffect", "click");
            pressEffect = params.optString("pressEffect", "");
            keyboardType = params.optString("keyboardType", "");
            strength = params.optInt("maxLength", -1);
            encryptMode = params.optString("encryptMode", "");
            // A present but empty titleText falls back to the built-in default title. An absent
            // key leaves the title untouched.
            if (params.has("titleText")) {
                titleText = params.optString("titleText", "");
                if (titleText.equals("")) {
                    titleText = "示例安全输入键盘";
                }
            }
            secretKey = params.optString("secretKey", "");
        }
        // A maxLength of 0 is still applied; only the -1 default or negative values skip it.
        if (strength >= 0) {
            inputText.setMaxLength(strength);
        }

        // Empty or unknown textShow values set neither flag, so the field keeps its own defaults.
        if (textShow.toLowerCase().equals("plain")) {
            inputText.setNumericOnly(true);
        } else if (textShow.toLowerCase().equals("delayasterisk")) {
            inputText.setDelayAsterisk(true);
        } else if (textShow.toLowerCase().equals("instantasterisk")) {
            inputText.setNumericOnly(false);
            inputText.setDelayAsterisk(false);
        }
        if (!TextUtils.isEmpty(titleText)) {
            inputText.setKeyboardTitle(titleText);
        }
        //按压效果
        if (pressEffect.toLowerCase().equals("none")) {
            inputText.setShowKeyboardOnTouch(false);
        } else if (pressEffect.toLowerCase().equals("default")) {
            inputText.setShowKeyboardOnTouch(true);
        }

        keyboardType = keyboardType.toLowerCase();
        // For example, "Number|Alpha" becomes [number, alpha] and takes the letters-plus-digits
        // branch. The order of the tokens does not matter.
        List<String> list = Arrays.asList(keyboardType.split("\\|"));
        //需要更改的有纯数字键盘,字母加数字键盘,字母加符号键盘,字母加数字加符号键盘
        if (list.contains("number") && !list.contains("symbol") && !list.contains("alpha")) {//纯数字键盘
            inputText.setSeparatorKey(true, "");
        } else if (list.contains("number") && !list.contains("symbol") && list.contains("alpha")) {//字母加数字键盘
            inputText.setSeparatorKey(false, "");
            inputText.setSymbolKeys(false);
        } else if (!list.contains("number") && list.contains("symbol") && list.contains("alpha")) {//字母加符号键盘
            inputText.setSeparatorKey(false, "");
            inputText.setAlphaKeys(false);
        } else if (list.contains("number") && list.contains("symbol") && list.contains("alpha")) {//字母加数字加符号键盘
            inputText.setSeparatorKey(false, "");
            inputText.setSymbolKeys(true);
            inputText.setAlphaKeys(true);
        } else if (keyboardType.contains("idcard")) {//键盘模式 若是idcard 初始化为数字键盘
            inputText.setSeparatorKey(true, "idcard");
        }

        //乱序
        if (disorder.toLowerCase().equals("number")) {
            // For "appear", the shuffle flags are set, release() is called, and both flags are
            // then turned off. "appearandclick" leaves them on after release(), and any other
            // effect only sets the flags.
            if (disorderEffect.toLowerCase().equals("appear")) {
                inputText.setCustomValue("appearNumber");
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(false);
                inputText.release();
                inputText.setSecureShuffle(false);
                inputText.setSymbolsFirst(false);
            } else if (disorderEffect.toLowerCase().equals("appearandclick")) {
                inputText.setCustomValue("appearandclickNumber");
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(false);
                inputText.release();
            } else {
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(false);
            }
        } else if (disorder.toLowerCase().equals("numberandalpha")) {
            if (disorderEffect.toLowerCase().equals("appear")) {
                inputText.setCustomValue("appearnumberandalpha");
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(true);
                inputText.release();
                inputText.setSecureShuffle(false);
                inputText.setSymbolsFirst(false);
            } else if (disorderEffect.toLowerCase().equals("appearandclick")) {
                inputText.setCustomValue("appearandclicknumberandalpha");
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(true);
                inputText.release();
            } else {
                inputText.setSecureShuffle(true);
                inputText.setSymbolsFirst(true);
            }
        } else {
            // The default "none", or any unrecognised disorder value, turns shuffling off.
            inputText.setSecureShuffle(false);
            inputText.setSymbolsFirst(false);
        }
        try {
            // An empty or unknown mode hits the default case and sets no encryption mode.
            switch (encryptMode.toUpperCase()) {
                case "AES":
                    inputText.setEncryptMode(Constant.AES_ENCYPTION);
                    inputText.setAesKey(secretKey);
                    break;
                case "SM2":
                    // secretKey 以 & 分隔为两部分
                    inputText.setEncryptMode(Constant.SM2_ENCYPTION);
                    // "a&b" gives a and b. A key without & throws on s[1], and the catch below
                    // reports that as a failure.
                    String[] s = secretKey.split("\\&");
                    inputText.setSm2PublicKey(s[0], s[1]);
                    break;
                case "SM4":
                    inputText.setEncryptMode(Constant.SM4_ENCYPTION);
                    inputText.setSm4Key(secretKey);
                    break;
                case "MD5":
                    inputText.setEncryptMode(Constant.MD5_ENCYPTION);
                    break;
                case "SM3":
                    inputText.setEncryptMode(Constant.SM3_ENCYPTION);
                    break;
                case "RSA":
                    inputText.setEncryptMode(Constant.RSA_ENCYPTION);
                    inputText.setRsaPublicKey(secretKey);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // On failure the keyboard is not shown and no watcher is attached, but the new field
            // stays in inputText.
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            return;
        }

        inputText.showKeyboard();
        // The watcher gets the same params, so plain display also blanks cipherText in every
        // change event.
        inputText.addTextChangedListener(new InputTextWatcher(this, params));
    }


    /**
     * Does nothing when no field exists. Otherwise it sends the fixed marker "inputFinished",
     * separate from anything the hide listener sends. The field stays in inputText after hiding.
     */
    public void finishInput(JSONObject params) {
        if (inputText != null) {
            inputText.hideKeyboardIfShown();
            try {
                if (pluginCallback != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("finishedText", "inputFinished");
                    pluginCallback.sendSuccessInfoJavascript(obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }
}
