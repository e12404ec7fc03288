package com.wellebex.safekeyboardgmu.keyboard;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.safekeyboardgmu.encrypt.RSAMethod;
import com.wellebex.safekeyboardgmu.encrypt.sm.SM2;
import com.wellebex.safekeyboardgmu.utils.Constant;
import com.wellebex.safekeyboardgmu.utils.KeyboardUtil;

import java.io.UnsupportedEncodingException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.ECPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeInputText extends EditText {
    private static final String CLASS_NAME =  SafeInputText.class.getClass().getName();
    private String unusedText1;
    private String unusedText2;
    private String unusedText3;
    private String unusedText4;

    public void release() {
        if (keyboard != null) {
            keyboard.shuffleKeys();
        }
    }

    private String unusedText5;
    private String unusedText6;
    private boolean numberOnly = false;
    private boolean pressEffectEnabled = true;

    private String encryptMode = "MD5";

    private boolean plainText = false;
    private boolean delayAsterisk =false;
    private boolean numericKeyboard = false;
    private int maxLength = 16;
    private Context context;
    private String textShow = "";
    private String keyboardType = "";
    private GmuManager gmuManager;
    private String disorder = "";
    private String pressEffect = "";
    private boolean numberKeysEnabled = true;
    private boolean symbolKeysEnabled = true;
    private String titleText;
    private boolean numberAndAlpha = false;

    KeyboardManager keyboard;

    public SafeInputText(Context context) {
        this(context, null);
    }

    public SafeInputText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initKeyboard();
    }

    /**
     * Loads the configuration, creates the secure keyboard and hides it when the field loses focus.
     */
    public void initKeyboard() {
        loadConfig();
        setLongClickable(false);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && keyboard != null) {
                    keyboard.hide();
                }
            }
        });
    }

    /**
     * Handles touch events on the input field.
     * When the user touches the EditText, this shows the secure keyboard.
     * It also prevents the system soft keyboard from appearing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Make sure the EditText can get focus
            setFocusable(true);
            requestFocus();
            
            // Hide the system soft keyboard
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            
            // Show our keyboard
            keyboard.show();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Handles the back button press.
     * If there is a secure keyboard, this hides it and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isKeyboardShown() && hideKeyboardIfShown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets whether the number keys are shown in random order.
     * @param shuffleEnabled true for random order.
     * @return This keyboard object.
     */
    public SafeInputText setSecureShuffle(boolean shuffleEnabled) {
        if (keyboard != null) {
            keyboard.setShuffleOnClick(shuffleEnabled);
        }
        return this;
    }

    /**
     * Sets whether the letter keys are shown in random order as well.
     * @param symbolOrder true for random order.
     * @return This keyboard object.
     */
    public SafeInputText setSymbolsFirst(boolean symbolOrder) {
        if (keyboard != null) {
            keyboard.setShuffleLetters(symbolOrder);
        }
        return this;
    }

    /**
     * Sets the title text of the keyboard.
     * @param title The text to display.
     * @return This keyboard object.
     */
    public SafeInputText setKeyboardTitle(String title) {
        if (keyboard != null) {
            keyboard.setTitle(title);
        }
        return this;
    }

    /**
     * Turns on or off the press effect on keyboard buttons.
     * @param showOnTouch true to show the effect. false to hide it.
     * @return This keyboard object.
     */
    public SafeInputText setShowKeyboardOnTouch(boolean showOnTouch) {
        if (keyboard != null) {
            keyboard.setAllButtonsState(showOnTouch);
        }
        return this;
    }

    /**
     * Sets the maximum number of characters the user can enter.
     * @param maxLength The character limit.
     * @return This keyboard object.
     */
    public SafeInputText setMaxLength(int maxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        this.setFilters(FilterArray);

        if (keyboard != null) {
            keyboard.setMaxLength(maxLength);
        }
        return this;
    }

    /**
     * Sets whether the input is shown as plain text.
     * @param numericOnly true for plain text.
     * @return This keyboard object.
     */
    public SafeInputText setNumericOnly(boolean numericOnly) {
        if (keyboard != null) {
            keyboard.setPlainMode(numericOnly);
            plainText = numericOnly;
        }
        return this;
    }

    /**
     * Checks if the keyboard shows plain text.
     * @return true if showing plain text.
     */
    public boolean isPlainText() {
        return plainText;
    }

    /**
     * Hides the secure keyboard.
     * @return false if there is no secure keyboard.
     */
    public boolean hideKeyboardIfShown() {
        if (keyboard != null) {
            keyboard.hide();
            return true;
        }
        return false;
    }

    /**
     * Sets whether typed characters are masked after a delay.
     * @param enable true for delayed masking.
     * @return This keyboard object.
     */
    public SafeInputText setDelayAsterisk(boolean enable) {
        if (keyboard != null) {
            keyboard.setRawStorage(enable);
        }
        return this;
    }

    /**
     * Sets the encryption method used for the result.
     * @param mode The encryption type to use.
     * @return This keyboard object.
     */
    public SafeInputText setEncryptMode(Constant mode) {
        if (keyboard != null) {
            this.encryptMode = mode.getName();
            keyboard.setResultType(mode);
        }
        return this;
    }

    /**
     * Sets the AES key from the UTF-8 bytes of the given string.
     * @param aesKey The secret key for AES encryption.
     * @return This keyboard object.
     */
    public SafeInputText setAesKey(String aesKey) {
        if (keyboard != null) {
            try {
                SecretKeySpec sk = new SecretKeySpec(aesKey.getBytes("UTF-8"), "AES");
                keyboard.setSecretKey(sk);
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Sets the SM2 public key from its coordinates.
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     * @return This keyboard object.
     */
    public SafeInputText setSm2PublicKey(String x,String y) {
        ECPoint point=SM2.createPoint(x,y); //SM2公钥
        if (keyboard != null) {
            keyboard.setEcPublicKey(point);
        }
        return this;
    }

    /**
     * Sets the RSA public key.
     * @param key The RSA public key.
     * @return This keyboard object.
     */
    public SafeInputText setRsaPublicKey(String key) {
        RSAPublicKey pub=RSAMethod.parsePublicKey(key);     //RSA公钥

        if (keyboard != null) {
            keyboard.setRsaPublicKey(pub);
        }
        return this;
    }

    /**
     * Sets the SM4 key from the UTF-8 bytes of the given string.
     * @param sm4Key The SM4 key string.
     * @return This keyboard object.
     */
    public SafeInputText setSm4Key(String sm4Key) {

        if (keyboard != null) {
            try {
                keyboard.setKeyBytes(sm4Key.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Sets whether only the number keyboard is used, together with a key string.
     * @param numericOnly true for numeric keyboard.
     * @param delimiterKey The key string.
     * @return This keyboard object.
     */
    public SafeInputText setSeparatorKey(boolean numericOnly, String delimiterKey) {
        if (keyboard != null) {
            keyboard.setNumericMode(numericOnly, delimiterKey);
        }
        return this;
    }

    /**
     * Shows or hides the symbol keys.
     * @param show true to show symbol keys.
     * @return This keyboard object.
     */
    public SafeInputText setSymbolKeys(boolean show) {
        if (keyboard != null) {
            keyboard.setSymbolButtonVisible(show);
        }
        return this;
    }

    /**
     * Shows or hides the number keys.
     * @param show true to show the keys.
     * @return This keyboard object.
     */
    public SafeInputText setAlphaKeys(boolean show) {
        if (keyboard != null) {
            keyboard.setNumberButtonsVisible(show);
        }
        return this;
    }

    /**
     * Gets the encrypted result of the input.
     * @return Hex text for MD5 and SM3, Base64 text otherwise, or null if there is no result.
     */
    public String getEncryptedText() {

        if (keyboard.getResult() == null) {
            return null;
        }
        if("MD5".equals(encryptMode.toUpperCase()) || "SM3".equals(encryptMode.toUpperCase())) {
            return KeyboardUtil.bytesToHex(keyboard.getResult());
        }
        return Base64.encodeToString(keyboard.getResult(),Base64.DEFAULT);
    }

    public int getInputLength() {
        try {
            return keyboard.getInputLength();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Hides the system soft keyboard and shows the secure keyboard.
     */
    public boolean showKeyboard() {
        if (keyboard != null) {
            InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(),0);
            keyboard.show();

            return true;
        }

        return false;
    }

    public boolean isKeyboardShown() {
        if (keyboard != null) {
            return keyboard.isShowing();
        }
        return false;
    }

    private void loadConfig(){
        try {
            gmuManager = GmuManager.getInstance();
            JSONObject gmuConfig=gmuManager.loadGmuConfig("safekeyboard");
            JSONObject _config;


            if(null != gmuConfig && gmuConfig.has("config")) {
                _config = gmuConfig.getJSONObject("config");

                textShow = _config.optString("textShow","InstantAsterisk");
                disorder = _config.optString("disorder", "");
                pressEffect = _config.optString("pressEffect", "default");
                keyboardType = _config.optString("keyboardType", "");
                maxLength = _config.optInt("maxLength", 16);
                encryptMode = _config.optString("encryptMode", "MD5");
                titleText = _config.optString("titleText", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            applyConfig();
        }
    }

    private void applyConfig() {
        if(maxLength <= 0){
            maxLength = 16;
        }
        setMaxLength(maxLength);

        if(textShow.toLowerCase().equals("plain")){
            plainText = true;
        }else if(textShow.toLowerCase().equals("delayasterisk")){
            delayAsterisk = true;
        }else{
            delayAsterisk = false;
        }

        if(disorder.toLowerCase().equals("number")){
            numberOnly = true;
        }else if(disorder.toLowerCase().equals("numberandalpha")){
            numberOnly = true;
            numberAndAlpha = true;
        }

        keyboardType = keyboardType.toLowerCase();
        List<String> types = Arrays.asList(keyboardType.split("\\|"));
        if(types.contains("number") && !types.contains("symbol") && !types.contains("alpha")){
            numericKeyboard = true;
        }else if(types.contains("number") && !types.contains("symbol") && types.contains("alpha")){
            numberKeysEnabled = false;
        }else if(!types.contains("number") && types.contains("symbol") && types.contains("alpha")){
            symbolKeysEnabled = false;
        }

        if(pressEffect.toLowerCase().equals("none")){
            pressEffectEnabled = false;
        }

        keyboard = new KeyboardManager(context, this.getWindowToken())
                .setPlainMode(plainText)
                .setShuffleOnClick(numberOnly)
                .setShuffleLetters(numberAndAlpha)
                .setAllButtonsState(pressEffectEnabled)
                .setSymbolButtonVisible(numberKeysEnabled)
                .setNumberButtonsVisible(symbolKeysEnabled)
                .setMaxLength(maxLength)
                .setNumericMode(numericKeyboard,"")
                .setRawStorage(delayAsterisk);

        keyboard.setHiddenListener(internalHiddenListener);

        String type = encryptMode.toUpperCase();
        switch (type) {
            case "MD5":
                keyboard.setResultType(Constant.MD5_ENCYPTION);
                break;
            case "AES":
                keyboard.setResultType(Constant.AES_ENCYPTION);
                break;
            case "RSA":
                keyboard.setResultType(Constant.RSA_ENCYPTION);
                break;
            case "SM2":
                keyboard.setResultType(Constant.SM2_ENCYPTION);
                break;
            case "SM3":
                keyboard.setResultType(Constant.SM3_ENCYPTION);
                break;
            case "SM4":
                keyboard.setResultType(Constant.SM4_ENCYPTION);
                break;
        }

        if(!TextUtils.isEmpty(titleText)){
            keyboard.setTitle(titleText);
        }

        keyboard.setTextChangeListener(new KeyboardManager.onTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                setText(text);
                setSelection(text.length());
            }
        });

    }

    public void setCustomValue(String value) {
        if (keyboard != null) {
            keyboard.appearMode = value;
        }
    }

    public interface KeyboardHiddenListener {
        public void onInputFinished(String encryptedData);
    }

    KeyboardHiddenListener hiddenListener = null;

    public void setHiddenListener(KeyboardHiddenListener listener) {
        this.hiddenListener = listener;
    }

    private KeyboardManager.KeyboardHiddenListener internalHiddenListener = new KeyboardManager.KeyboardHiddenListener() {
        @Override
        public void onInputFinished(String encryptedData) {
            if(hiddenListener != null)
                hiddenListener.onInputFinished(encryptedData);
        }
    };
}
