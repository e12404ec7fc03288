/*
 * Shows a trade-code keyboard panel in its own window at the bottom of the screen and reports
 * input to a plugin callback as JSON objects with action, content and index fields. show stores
 * the context and starting text, initWindow prepares the window parameters once, and showWindow
 * builds the panel through createKeyboardView and adds it. dismiss removes the panel and clears
 * both the layout and the window manager, so the next show rebuilds them. The static inputMode
 * flag selects between classic mode (1), where the custom key view types into a helper EditText,
 * and system mode (2), where that EditText sits on the current activity's decor view and the
 * system IME types into it. A soft-keyboard listener lifts the panel above the IME and, in system
 * mode, treats the IME closing as a request to hide the panel.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradecode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.tradekeyboardgmu.R;
import com.wellebex.tradekeyboardgmu.utils.SoftKeyBoardListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准的委托代码
 * 提供两种输入方式（经典输入和系统输入，默认为经典输入）
 * 面板隐藏时通过插件回调发送 (action: hidden)，系统输入时输入内容通过 content 回调
 */
public class TradeCodeKeyboardManager implements View.OnClickListener {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile TradeCodeKeyboardManager instance = null;

    /**
     * 1 means classic (custom key view), 2 means system IME. It is static and dismiss never resets
     * it, so a panel shown again opens in the last mode chosen.
     */
    static int inputMode = 1; //初始为经典输入
    private Context context = null;
    LinearLayout keyboardLayout = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;

    EditText editText;
    /**
     * Copied into the helper EditText only when a new layout is built, because createKeyboardView
     * returns the existing layout untouched when one exists.
     */
    private String initialText = ""; //用来接收当前输入框的内容
    private View placeholderView;
    private ImageView hideButton;
    private TextView switchButton; //切换经典还是系统输入
    private QwMultiKeyBoardView keyBoardView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    RelativeLayout toolbar;
    /**
     * Used only in system mode. It stays true while the IME counts as open, so the IME-hidden
     * listener sends at most one "hidden" callback and dismisses at most once per opening; the
     * hide paths set it false first.
     */
    Boolean keyboardActive = true; // 默认系统键盘时，是否展开
    ViewGroup decorView;
    /**
     * Static and shared by every panel; while it is null, key presses, text changes and hide
     * events are dropped without any callback.
     */
    static IPluginCallback pluginCallback;

    /**
     * Lazily creates the single shared manager; the second null check inside the lock stops two
     * racing threads from each creating one.
     */
    public static TradeCodeKeyboardManager getInstance() {
        if (instance == null) {
            synchronized (TradeCodeKeyboardManager.class) {
                if (instance == null) {
                    instance = new TradeCodeKeyboardManager();
                }
            }
        }
        return instance;
    }

    /**
     * Entry point for each display. The context is kept for inflation, system services and, in
     * system mode, a cast to Activity, so it must be an Activity whenever system mode is entered.
     */
    public void show(Context context, String initalText,JSONArray array) {
        this.context = context;
        this.initialText = initalText;

        initWindow();
        showWindow(array);
    }

    public void initWindow() {
        // Runs once per window lifetime: dismiss clears windowManager, so the next show builds
        // fresh parameters. A null context leaves windowManager null, and showWindow then builds
        // the view but never adds it.
        if (windowManager != null || context == null) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // Not focusable, so the panel never takes focus from the activity underneath; FLAG_SECURE
        // blocks screenshots and recording of the panel.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_SECURE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With bottom gravity, y is an offset up from the screen bottom; the soft-keyboard
        // listener raises it to the IME height and the switch back to classic mode returns it to
        // 0.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = 0;

        layoutParams.windowAnimations = R.style.hltkb_take_photo_anim;

    }

    public void showWindow(JSONArray array) {
        createKeyboardView(array);
        if (windowManager != null) {
            // Skips adding the layout when it is already showing, so calling show twice does not
            // add the same view to the window manager a second time.
            if (!keyboardLayout.isShown()) {
                windowManager.addView(keyboardLayout, layoutParams);
            }
        }
    }




    public void dismiss() {
        if (windowManager != null) {
            // Clears keyboardLayout and windowManager afterwards. The next show therefore inflates
            // a new layout, helper EditText and listeners rather than reusing these ones.
            if (keyboardLayout.isShown()) {
                windowManager.removeView(keyboardLayout);
            }
        }
        // The parent check limits this to the system-mode case, where the helper EditText was
        // attached to the decor view; in classic mode it has no parent and is left alone.
        if (decorView != null && editText != null && editText.getParent() == decorView) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            decorView.removeView(editText);
        }
        keyboardLayout = null;
        windowManager = null;
    }

    public static void setPluginCallback(IPluginCallback callback) {
        TradeCodeKeyboardManager.pluginCallback = callback;
    }

    /**
     * Builds the panel only when no layout exists and returns the current layout either way. Any
     * custom-key or mode setup therefore happens only on the first show after a dismiss.
     */
    public View createKeyboardView(JSONArray array) {

        if (keyboardLayout == null) {
            keyboardLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hltkb_tradecode_keyboard, null);
            switchButton = (TextView) keyboardLayout.findViewById(R.id.switch_keyboard);
            toolbar = (RelativeLayout) keyboardLayout.findViewById(R.id.keyboard_toolbar);
            keyBoardView = (QwMultiKeyBoardView) keyboardLayout.findViewById(R.id.qwMultiKeyBoardView);
            hideButton = (ImageView) keyboardLayout.findViewById(R.id.image_hide);
            hideButton.setOnClickListener(this);

            editText = new EditText(context);

            if (initialText != null) {
                editText.setText(initialText);
                if (initialText.length() > 0) {
                    editText.setSelection(initialText.length());
                }
            }

            // Keys passed by the caller take priority. Only a null or empty array falls back to
            // the "funcKey" list in the "tradekeyboard" config, and if neither yields keys,
            // setCustomKeys is not called.
            if (array != null && array.length() > 0) {
                String []customkeys = new String[array.length()];
                try {
                    // If an entry cannot be read as a string, the loop stops and every later slot
                    // stays null, but the partly filled array is still passed on.
                    for (int i = 0; i < array.length(); i++) {
                        customkeys[i] = array.getString(i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                keyBoardView.setCustomKeys(customkeys);
            } else {
                JSONObject gmuConfig = GmuManager.getInstance().loadGmuConfig("tradekeyboard");
                if(gmuConfig !=null){
                    JSONObject config = gmuConfig.optJSONObject("config");
                    if(config !=null){
                        JSONArray keysents = config.optJSONArray("funcKey");
                        if(keysents !=null && keysents.length() > 0){
                            String []customkeys = new String[keysents.length()];
                            try {
                                for (int i = 0; i < keysents.length(); i++) {
                                    customkeys[i] = keysents.getString(i);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            keyBoardView.setCustomKeys(customkeys);

                        }
                    }
                }
            }





            // Key presses from the custom view go into this same EditText, which is also the one
            // system mode attaches to the decor view.
            keyBoardView.setTargetEditText(editText);
            // 设置回调
            keyBoardView.setKeyClickListener(new QwMultiKeyBoardView.TradeCodeKeyboardClickListener() {

                @Override
                public void onKeyClick(String key) {
                    try{
                        if(pluginCallback !=null){
                            //json   content action index
                            JSONObject keyObj = new JSONObject();
                            // "search" and "hidden" are reported as actions with empty content;
                            // any other key is sent as content with an empty action. For example,
                            // key "600" becomes content "600", action "", index -1.
                            if("search".equals(key) || "hidden".equals(key)){
                                keyObj.put("action", key);
                                keyObj.put("content", "");
                                keyObj.put("index", -1);
                            }else{
                                keyObj.put("content", key);
                                keyObj.put("action", "");
                                keyObj.put("index", -1);
                            }
                            pluginCallback.sendSuccessInfoJavascript(keyObj);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // A hide request from inside the key view hides the toolbar, then runs the same
            // dismiss, but without sending a "hidden" callback.
            keyBoardView.setHideListener(new QwMultiKeyBoardView.HideKeyboardListener() {
                @Override
                public void onHide() {
                    toolbar.setVisibility(View.GONE);
                    dismiss();
                }
            });
            //替换成经典输入模式
            if(inputMode == 1){
                switchButton.setText("中文输入");
                // The drawable gets explicit bounds because setCompoundDrawables draws a drawable
                // with its own bounds, and a drawable left without them is not drawn. The same
                // holds for the red drawable in system mode.
                Drawable drawable = context.getResources().getDrawable(R.drawable.hs_back_arrow_blue);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());                   //不能忽略
                switchButton.setCompoundDrawables(drawable, null, null, null);
                switchButton.setTextColor(Color.rgb(32, 160, 255));
                if (keyBoardView != null) {
                    keyBoardView.showKeyboard();
                }
                InputMethodManager imm = (InputMethodManager)  context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides whatever IME is serving the focused view of the current activity, so it
                // cannot cover the custom keyboard.
                View focusView = HybridCore.getInstance().getPageManager().getCurrentActivity().getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }else{
                InputMethodManager imm = (InputMethodManager)  context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboardActive = true; //默认展开
                switchButton.setText("经典输入");
                //初始化系统输入模式
                Activity act = (Activity) context;
                decorView = (ViewGroup) HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow().getDecorView();
                // The helper EditText lives on the decor view only while system mode is active;
                // dismiss and the switch back to classic mode detach it again.
                decorView.addView(editText);

                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                // A 1×1 view can still take focus and IME input while staying effectively
                // invisible.
                editText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

                // Adjust-resize makes the activity window shrink to make room when the IME opens
                // instead of lying under it.
                act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                switchButton.setTextColor(Color.rgb(237, 51, 49));
                Drawable drawable1 = context.getResources().getDrawable(R.drawable.hs_back_arrow_red);
                drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());                   //不能忽略
                switchButton.setCompoundDrawables(drawable1, null, null, null);
                if (keyBoardView != null) {
                    keyBoardView.hideKeyboard();
                }
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }

            // Added after setText, so the starting text never triggers a callback. In system mode
            // each edit sends the whole current text, not just the change.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(inputMode == 2){
                        try{
                            if(pluginCallback !=null){
                                //json   content action index
                                JSONObject keyObj = new JSONObject();
                                keyObj.put("content", s.toString());
                                keyObj.put("index", -1);
                                keyObj.put("action", "");
                                pluginCallback.sendSuccessInfoJavascript(keyObj);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });

            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passes the current mode, and switchInputMode flips it: 1 leads to system
                    // mode, 2 leads to classic mode.
                    switchInputMode(inputMode);
                }
            });

            // A new listener is attached every time a layout is built, because each dismiss forces
            // a rebuild on the next show.
            SoftKeyBoardListener.attach(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                    new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
                        @Override
                        public void onKeyboardShown(int height) {
                            //键盘弹起的时候
                            if (windowManager == null) return; // the panel was dismissed
                            // Raises the panel by the IME height so it sits right above the IME;
                            // with an IME 800 px tall, y becomes 800.
                            layoutParams.y = height;
                            windowManager.updateViewLayout(keyboardLayout, layoutParams);
                        }
                        @Override
                        public void onKeyboardHidden(int height) {
                            //键盘隐藏
                            if((inputMode == 2) && (keyboardActive == true)){
                                keyboardActive= false; //在上次状态为展开 回调隐藏面板
                                try{
                                    if(pluginCallback !=null){
                                        //json   content action index
                                        JSONObject keyObj = new JSONObject();
                                        keyObj.put("action", "hidden"); //隐藏按钮
                                        keyObj.put("content", "");
                                        keyObj.put("index", -1);
                                        pluginCallback.sendSuccessInfoJavascript(keyObj);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                dismiss();
                            }
                        }
                    });
        }
        return keyboardLayout;
    }

    //切到系统输入才触发text2change
    private void switchInputMode(int mode) {
        InputMethodManager imm = (InputMethodManager)  context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mode ==1) {
            keyboardActive = true; //默认展开
            inputMode = 2; //变成系统
            switchButton.setText("经典输入");
            //初始化系统输入模式
            Activity act = (Activity) context;
            decorView = (ViewGroup) HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow().getDecorView();
            decorView.addView(editText);

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            switchButton.setTextColor(Color.rgb(237, 51, 49));
            Drawable drawable1 = context.getResources().getDrawable(R.drawable.hs_back_arrow_red);
            drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());                   //不能忽略
            switchButton.setCompoundDrawables(drawable1, null, null, null);
            if (keyBoardView != null) {
                keyBoardView.hideKeyboard();
            }
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        } else if (mode ==2) {
            switchButton.setText("中文输入");
            Drawable drawable = context.getResources().getDrawable(R.drawable.hs_back_arrow_blue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());                   //不能忽略
            switchButton.setCompoundDrawables(drawable, null, null, null);
            switchButton.setTextColor(Color.rgb(32, 160, 255));
            inputMode = 1;
            if (keyBoardView != null) {
                keyBoardView.showKeyboard();
            }
            // Leaving system mode closes the IME and detaches the helper EditText. It then drops
            // the panel back to the screen bottom, since no IME is left to sit above.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            decorView.removeView(editText);
            layoutParams.y = 0;
            windowManager.updateViewLayout(keyboardLayout, layoutParams);
        }
    }

    @Override
    public void onClick(View v) {
        // Acts only when the clicked view's tag is the string "hidden"; clicks from views with any
        // other tag, or no tag, do nothing.
        final String tag = (String) v.getTag();
        if ("hidden".equals(tag)) {
            try{
                if(pluginCallback !=null){
                    //json   content action index
                    JSONObject keyObj = new JSONObject();
                    keyObj.put("action", "hidden"); //隐藏按钮
                    keyObj.put("content", "");
                    keyObj.put("index", -1);
                    pluginCallback.sendSuccessInfoJavascript(keyObj);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // dismiss() also hides the system keyboard and detaches the helper EditText from the
            // activity's decor view.
            dismiss();
            // Clearing keyboardActive stops the IME-hidden listener from sending a second "hidden"
            // callback or dismissing again once the IME closes.
            if(inputMode == 2){
                keyboardActive = false; //设置为隐藏状态
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        }
    }
    /**
     * Public hide path for callers outside the panel: it sends the same "hidden" callback,
     * dismisses, and clears the system-mode state in the same way as the hide button.
     */
    public void hideKeyboard() {
        try{
            if(pluginCallback !=null){
                //json   content action index
                JSONObject keyObj = new JSONObject();
                keyObj.put("action", "hidden"); //隐藏按钮
                keyObj.put("content", "");
                keyObj.put("index", -1);
                pluginCallback.sendSuccessInfoJavascript(keyObj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        dismiss();
        if(inputMode == 2){
            keyboardActive = false; //设置为隐藏状态
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

    }
}
