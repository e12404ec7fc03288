/*
 * Shows a numeric keypad for trade volume as an overlay view added directly to the WindowManager
 * at the bottom of the screen, and forwards each key's tag string to one registered
 * TradeVolumeKeyboardClickListener. Callers go through the singleton's open, which stores the
 * context and description, runs initWindow to build the layout params, then calls show, which
 * inflates the view through getKeyboardView and adds it. hide and dismiss remove the view and
 * clear both the container and the window manager, so the next open inflates and styles a fresh
 * view; only hide reports "hidden" to the listener. The Back key and an outside touch release both
 * route to hide.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradevolume;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.tradekeyboardgmu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TradeVolumeKeyboardManager implements View.OnClickListener {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static TradeVolumeKeyboardManager instance;

    private Context context = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;

    /**
     * Text for the name label. It is kept from the last open call whose JSON was non-null, and is
     * empty until then.
     */
    private String description = "";

    /**
     * Package-visible root of the inflated keyboard. It is null until getKeyboardView runs and
     * becomes null again after hide or dismiss.
     */
    TradeVolumeKeyboardContainer keyboardContainer = null;

    private TextView tradeVolumeName = null;
    private ImageView keyboardIcon = null;
    private TextView numberButton1 = null;
    private TextView numberButton2 = null;
    private TextView numberButton3 = null;
    private TextView numberButton4 = null;
    private TextView numberButton5 = null;
    private TextView numberButton6 = null;
    private TextView addButton = null;
    private TextView numberButton7 = null;
    private TextView numberButton8 = null;
    private TextView numberButton9 = null;
    private TextView numberButton0 = null;
    private ImageView delButton = null;
    private TextView subButton = null;
    private LinearLayout buttonContainer = null;
    private LinearLayout infoContainer = null;

    /**
     * Hold the ten digit keys (1 to 9, then 0) and the add and subtract keys so that applyStyle
     * can colour each group in one loop. Both lists are cleared and refilled on each new
     * inflation.
     */
    private List<TextView> numberButtons  = new ArrayList<>();
    private List<TextView> operationButtons = new ArrayList<>();

    /**
     * Single receiver for key tags. onClick ignores every click while this is null, including the
     * hide key.
     */
    private TradeVolumeKeyboardClickListener clickListener = null;

    public void setClickListener(TradeVolumeKeyboardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static TradeVolumeKeyboardManager getInstance(){
        if (instance == null) {
            synchronized (TradeVolumeKeyboardManager.class){
                if (instance == null) {
                    instance = new TradeVolumeKeyboardManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null jsonObject keeps the previous description rather than clearing it. A missing
     * "describe" key gives an empty string.
     */
    public void open(Context context, JSONObject jsonObject) {
        this.context = context;
        if (jsonObject != null) {
            description = jsonObject.optString("describe", "");
        }
        initWindow();
        show();
    }

    /**
     * 初始化窗口参数
     */
    public void initWindow() {
        // Returns early while a WindowManager is held, so the params are built once per show
        // cycle. hide and dismiss null windowManager, so the next open rebuilds them. Without a
        // context nothing is set, and show then inflates the view but does not add it.
        if (windowManager != null || context == null)
            return;
        // 获取WindowManager
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //设置LayoutParams(全局变量）相关参数
        layoutParams = new WindowManager.LayoutParams();
        // Translucent format, full width, content height, pinned to the bottom edge with no
        // vertical offset, and a window animation taken from a style resource.
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = 0;
        layoutParams.windowAnimations = R.style.hltkb_take_photo_anim;
    }
    /**
     * 显示
     */
    public void show() {
        // Builds or reuses the view first. The isShown check keeps the same container from being
        // added to the window twice.
        getKeyboardView();
        if (windowManager != null && !keyboardContainer.isShown()){
            windowManager.addView(keyboardContainer, layoutParams);
        }
    }

    /**
     * 隐藏
     */
    public void hide() {
        // Removes the view only while it is attached, but always drops the container and manager
        // so the next open starts fresh. The listener then gets "hidden", the same string that
        // makes onClick call hide, so both paths look alike to it.
        if (windowManager != null && keyboardContainer.isShown()){
            windowManager.removeView(keyboardContainer);
        }
        keyboardContainer = null;
        windowManager = null;
        if(clickListener != null){
            clickListener.onKeyClick("hidden");
        }
    }

    /**
     * 销毁弹出框
     */
    public void dismiss() {
        // Same teardown as hide, but the click listener is not told.
        if (windowManager != null && keyboardContainer.isShown()){
            windowManager.removeView(keyboardContainer);
        }
        keyboardContainer = null;
        windowManager = null;
    }

    public View getKeyboardView (){
        // Inflation and wiring run only when no container exists; later calls only refresh the
        // label text. The layout's root must be a TradeVolumeKeyboardContainer for the cast to
        // succeed.
        if(keyboardContainer == null){
            keyboardContainer = (TradeVolumeKeyboardContainer)LayoutInflater.from(context).inflate(R.layout.hltkb_tradevolume_keyboard, null);
            tradeVolumeName = (TextView)keyboardContainer.findViewById(R.id.trade_volume_name);
            keyboardIcon = (ImageView)keyboardContainer.findViewById(R.id.trade_keyboard_icon);
            numberButton1 = (TextView)keyboardContainer.findViewById(R.id.number_button_1);
            numberButton2 = (TextView)keyboardContainer.findViewById(R.id.number_button_2);
            numberButton3 = (TextView)keyboardContainer.findViewById(R.id.number_button_3);
            numberButton4 = (TextView)keyboardContainer.findViewById(R.id.number_button_4);
            numberButton5 = (TextView)keyboardContainer.findViewById(R.id.number_button_5);
            numberButton6 = (TextView)keyboardContainer.findViewById(R.id.number_button_6);
            addButton = (TextView)keyboardContainer.findViewById(R.id.add_button);
            numberButton7 = (TextView)keyboardContainer.findViewById(R.id.number_button_7);
            numberButton8 = (TextView)keyboardContainer.findViewById(R.id.number_button_8);
            numberButton9 = (TextView)keyboardContainer.findViewById(R.id.number_button_9);
            numberButton0 = (TextView)keyboardContainer.findViewById(R.id.number_button_0);
            delButton = (ImageView)keyboardContainer.findViewById(R.id.del_button);
            subButton = (TextView)keyboardContainer.findViewById(R.id.sub_button);
            buttonContainer = (LinearLayout)keyboardContainer.findViewById(R.id.buttonContainer);
            infoContainer = (LinearLayout)keyboardContainer.findViewById(R.id.infocontainer);

            numberButtons.clear();
            numberButtons.add(numberButton1);
            numberButtons.add(numberButton2);
            numberButtons.add(numberButton3);
            numberButtons.add(numberButton4);
            numberButtons.add(numberButton5);
            numberButtons.add(numberButton6);
            numberButtons.add(numberButton7);
            numberButtons.add(numberButton8);
            numberButtons.add(numberButton9);
            numberButtons.add(numberButton0);

            // Every key shares this manager as its click handler. onClick tells the keys apart by
            // tag, not by id.
            for(TextView view : numberButtons){
                view.setOnClickListener(this);
            }

            operationButtons.clear();
            operationButtons.add(addButton);
            operationButtons.add(subButton);

            for(TextView view : operationButtons){
                view.setOnClickListener(this);
            }

            // The name label and the icon go through the same tag lookup in onClick as the keys.
            tradeVolumeName.setOnClickListener(this);
            keyboardIcon.setOnClickListener(this);
            delButton.setOnClickListener(this);

            if(keyboardContainer != null){
                keyboardContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only the release is tested. Its point, read in view coordinates, is
                        // checked against the container's global visible rect, and a point outside
                        // that rect hides the keyboard. Returning false leaves the touch to other
                        // handlers.
                        int action = event.getAction();
                        if(action == MotionEvent.ACTION_UP){
                            int x = (int)event.getX();
                            int y = (int)event.getY();
                            Rect rect = new Rect();
                            keyboardContainer.getGlobalVisibleRect(rect);
                            if(!rect.contains(x, y)){
                                hide();
                            }
                        }
                        return false;
                    }
                });
                // Back key releases reach the container's dispatchKeyEvent, which calls this
                // listener and so hide.
                keyboardContainer.setHideListener(new TradeVolumeKeyboardListener());
            }

            // Styling runs once per inflation, after both button lists are filled, because
            // applyStyle colours the keys through those lists.
            applyStyle();
        }
        // Runs on every call, so a reused view still shows the latest description.
        tradeVolumeName.setText(description);
        return keyboardContainer;
    }

    public void applyStyle(){
        // Colours come from the "style" object of the "tradekeyboard" config. With no config or no
        // style object, the layout's own colours stay.
        JSONObject gmuConfig = GmuManager.getInstance().loadGmuConfig("tradekeyboard");
        if(gmuConfig == null){
            return;
        }
        JSONObject style = gmuConfig.optJSONObject("style");
        if (style == null){
            return;
        }
        String normalButtonBgColor = style.optString("normalButtonBgColor", ""); //数字键常态背景色
        String opeationButtonBgColor = style.optString("opeationButtonBgColor", ""); //加减法删除按钮常态背景
        String accessButtonBgColor = style.optString("accessButtonBgColor", ""); //提示栏背景
        String keyboardBgColor = style.optString("keyboardBgColor", ""); //键盘背景
        String accessButtonTitleColor = style.optString("accessButtonTitleColor", ""); //提示栏文字色
        String accessDescriptionColor = style.optString("accessDescriptionColor", ""); //提示栏描述文字色
        String normalButtonTitleColor = style.optString("normalButtonTitleColor", ""); //数字键字体常态色
        String opeationButtonTitleColor = style.optString("opeationButtonTitleColor", ""); //加减法按钮文字色
        String highlightButtonBgColor = style.optString("highlightButtonBgColor", ""); //按钮高亮背景色
        String segmentLineColor = style.optString("segmentLineColor", ""); //分割线色
        // A background needs both the normal and the highlight colour; the highlight is used while
        // pressed. Each is parsed on its own, so a bad value keeps only its own default.
        if(!TextUtils.isEmpty(normalButtonBgColor) && !TextUtils.isEmpty(highlightButtonBgColor)){
            // Fallbacks used when a string fails to parse: a red highlight and a black normal
            // colour.
            int clickColor = 0xffd61100;
            int unClickColor = 0xff000000;
            try {
                clickColor = Color.parseColor(highlightButtonBgColor);
            }catch (Exception e){

            }
            try {
                unClickColor = Color.parseColor(normalButtonBgColor);
            }catch (Exception e){

            }
            // A separate drawable is created for each button so that each one tracks its own
            // pressed state.
            for(TextView view : numberButtons){
                StateListDrawable drawable = createButtonBackground(clickColor, unClickColor);
                view.setBackgroundDrawable(drawable);
            }
        }
        if(!TextUtils.isEmpty(normalButtonTitleColor)){
            int titleColor = 0xff000000;
            try {
                titleColor = Color.parseColor(normalButtonTitleColor);
            }catch (Exception e){

            }
            for(TextView view : numberButtons){
                view.setTextColor(titleColor);
            }
        }
        // The delete key gets the same operation background as add and subtract, built from the
        // same two parsed colours.
        if(!TextUtils.isEmpty(opeationButtonBgColor) && !TextUtils.isEmpty(highlightButtonBgColor)) {
            int clickColor = 0xffd61100;
            int unClickColor = 0xff000000;
            try {
                clickColor = Color.parseColor(highlightButtonBgColor);
            }catch (Exception e){

            }
            try {
                unClickColor = Color.parseColor(opeationButtonBgColor);
            }catch (Exception e){

            }
            for (TextView view : operationButtons){
                StateListDrawable drawable = createButtonBackground(clickColor, unClickColor);
                view.setBackgroundDrawable(drawable);
            }
            StateListDrawable drawable = createButtonBackground(clickColor, unClickColor);
            delButton.setBackgroundDrawable(drawable);
        }
        if(!TextUtils.isEmpty(opeationButtonTitleColor)) {
            int titleColor = 0xff000000;
            try {
                titleColor = Color.parseColor(opeationButtonTitleColor);
            }catch (Exception e){

            }
            for (TextView view : operationButtons) {
                // An operation key tagged "." is coloured like a digit key, and only when a digit
                // title colour is set; otherwise it keeps its layout colour.
                if(view.getTag().equals(".")){
                    if(!TextUtils.isEmpty(normalButtonTitleColor)){
                        int titleColor2 = 0xff000000;
                        try {
                            titleColor2 = Color.parseColor(normalButtonTitleColor);
                        }catch (Exception e){

                        }
                        view.setTextColor(titleColor2);
                    }
                    continue;
                }
                view.setTextColor(titleColor);
            }
            // The delete key is an image, so it is tinted instead. SRC_IN keeps the icon's shape
            // and fills it with the operation title colour, which is black when parsing fails.
            ColorFilter colorFilter  = new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
            delButton.setColorFilter(colorFilter);
        }
        if(!TextUtils.isEmpty(segmentLineColor)){
            int color = 0xff000000;
            try {
                color = Color.parseColor(segmentLineColor);
            }catch (Exception e){

            }
            // The segment line colour is applied as the background of the whole button container.
            buttonContainer.setBackgroundColor(color);
        }
        if(!TextUtils.isEmpty(keyboardBgColor)){
            // Falls back to white when keyboardBgColor is set but cannot be parsed.
            int color = 0xffffffff;
            try {
                color = Color.parseColor(keyboardBgColor);
            }catch (Exception e){

            }
            keyboardContainer.setBackgroundColor(color);
        }
        // The description colour is applied to the name label that shows the description text.
        if(!TextUtils.isEmpty(accessDescriptionColor)){
            int color = 0xff000000;
            try {
                color = Color.parseColor(accessDescriptionColor);
            }catch (Exception e){

            }
            tradeVolumeName.setTextColor(color);
        }
    }

    /**
     * States are matched in the order they were added, so pressed must come first. A pressed
     * button is also enabled and would otherwise always show the normal colour. A disabled button
     * matches neither entry.
     */
    public StateListDrawable createButtonBackground(int clickColor, int unClickColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        ColorDrawable pressedColor = new ColorDrawable(clickColor);
        ColorDrawable unPressedColor = new ColorDrawable(unClickColor);

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedColor);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, unPressedColor);

        return stateListDrawable;
    }

    @Override
    public void onClick(View v) {
        if(clickListener == null){
            return;
        }
        // The tag is the key value sent to the listener, and a view with no tag or an empty tag is
        // ignored. "hidden" closes the keyboard instead of being forwarded; hide then reports it
        // anyway.
        String key = (String) v.getTag();
        if (TextUtils.isEmpty(key))
            return;
        if(key.equals("hidden")){
            hide();
        }else{
            clickListener.onKeyClick(key);
        }
    }

    /**
     * Connects the container's Back handling to the manager. As an inner class, it calls hide on
     * the manager that created it.
     */
    class TradeVolumeKeyboardListener implements TradeVolumeKeyboardManager.HideTradeVolumeKeyboardListener {

        @Override
        public void onHide() {
            hide();
        }
    }

    /**
     * Implemented by the inner listener above and invoked by the container when Back is released.
     */
    public interface HideTradeVolumeKeyboardListener {
        void onHide();
    }

    /**
     * Receives a digit or operation tag on each key click, and "hidden" after every hide call.
     */
    public interface TradeVolumeKeyboardClickListener {
        void onKeyClick(String key);
    }
}
