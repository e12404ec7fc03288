/*
 * Shows a numeric price keyboard as a window docked at the bottom of the screen and reports key
 * presses as strings to one registered listener. A caller gets the shared instance, sets a click
 * listener, then calls init with a context, a JSON array of menu labels and a title. init prepares
 * the window parameters. createView inflates and wires the keys once, applyStyle recolors them
 * from the "tradekeyboard" config, and show attaches the view. hide detaches the view and drops
 * both it and the window manager, so the next showing has to go through init again.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradeprice;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.tradekeyboardgmu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single instance holds every view reference, so only one keyboard exists at a time. It is
 * itself the click listener for every key and forwards each press by the tag on the view.
 */
public class TradePriceKeyboardManager implements View.OnClickListener{
	private Context context =null;
	private WindowManager windowManager=null;
	private WindowManager.LayoutParams layoutParams=null;

	/**
	 * Null before createView and after hide; createView builds a new view only while this is null.
	 */
	TradePriceKeyboardContainer container=null;

	private TextView  priceName  =null;	

	private ImageView  keyboardIcon  =null;
	private TextView  numberButton1  =null;
	private TextView  numberButton2  =null;
	private TextView  numberButton3  =null;
	private TextView  numberButton4  =null;
	private TextView  numberButton5  =null;
	private TextView  numberButton6  =null;
	private TextView  addButton  =null;
	private TextView  numberButton7  =null;
	private TextView  numberButton8  =null;
	private TextView  numberButton9  =null;
	private TextView  numberButton0  =null;
	private TextView  pointButton =null;
	private ImageView  deleteButton =null;
	private TextView  subButton =null;
	private LinearLayout buttonContainer=null;
	private LinearLayout infoContainer=null;
	/**
	 * Holds the ten digit keys. The three lists below are rebuilt from the freshly inflated views
	 * each time createView runs, and applyStyle colors keys group by group through them.
	 */
	private List<TextView> numberButtons = new ArrayList<TextView>();
	/**
	 * Holds add, subtract and decimal point. The delete key is an ImageView, so it is styled
	 * separately.
	 */
	private List<TextView> operationButtons = new ArrayList<TextView>();
	/**
	 * Holds the menu buttons created from the JSON array, at most six.
	 */
	private List<TextView> functionButtons = new ArrayList<TextView>();
	/**
	 * Row that receives the menu buttons; collapsed to zero height when there is no menu.
	 */
	private LinearLayout buttonRow;
    private TradePriceKeyboardClickListener clickListener = null;
    
	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built instance.
	 */
	private volatile static TradePriceKeyboardManager instance = null;

	public void setClickListener(TradePriceKeyboardClickListener listener) { this.clickListener = listener;}

	public static TradePriceKeyboardManager getInstance() {
		if(instance == null) {
			synchronized (TradePriceKeyboardManager.class) {
				if(instance == null) {
					instance = new TradePriceKeyboardManager();
				}
			}
		}
		return instance;
	}
	

	/**
	 * Entry point that stores the context, prepares the window and displays the keyboard; needed
	 * before every showing, because hide clears the window manager.
	 */
	public void init(Context context,JSONArray menu,String priceStr){
		this.context = context; 
		initWindow();
		show(menu,priceStr);
	}

	public void initWindow(){
		// Runs only when no window manager is held and a context exists, so repeated calls keep
		// the first parameters until hide clears them.
		if(null == windowManager && null!=context) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			layoutParams = new WindowManager.LayoutParams();
			layoutParams.format = PixelFormat.TRANSLUCENT; // 支持透明
			layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.gravity=Gravity.BOTTOM;
			layoutParams.y=0;
			layoutParams.windowAnimations = R.style.hltkb_take_photo_anim;

		}
	}
	public interface HideTradePriceKeyboardListener{
		public void onHide();
	}

	/**
	 * Bridges the container's Back handling to hide(), the same path as touches outside the view.
	 */
	class TradePriceKeyboardListener implements HideTradePriceKeyboardListener{
		@Override
		public void onHide() {
			hide();
		}
	}



	
	/**
	 * If the window manager is null, as after hide without a new init, the view is built but never
	 * attached.
	 */
	public void show(JSONArray menu,String priceStr){
		createView(menu,priceStr);
    	// The isShown check keeps an already visible container from being added to the window
    	// twice.
    	if(null != windowManager && !container.isShown()) {
        	windowManager.addView(container, layoutParams);
    	}
	}

	/**
	 * Removes the view only if it is showing, yet still clears state and sends "hidden" to the
	 * click listener either way.
	 */
	public void hide() {
  		if(null != windowManager && container.isShown()) {
  			windowManager.removeView(container);
		}
  		container = null;
  		windowManager = null;
		if(clickListener!=null){
			clickListener.onKeyClick("hidden");
		}
	}

	/**
	 * While a container exists, this returns it unchanged and ignores the new menu and title; they
	 * take effect only after hide has cleared it.
	 */
	public View createView(JSONArray menu,String priceStr) {
		if(null == container ) {
			container = (TradePriceKeyboardContainer) LayoutInflater.from(context).inflate(R.layout.hltkb_tradeprice_keyboard, null);
			priceName = container.findViewById(R.id.trade_price_name);
			keyboardIcon = container.findViewById(R.id.trade_keyboard_icon);
			numberButton1 = container.findViewById(R.id.number_button_1);
			numberButton2 = container.findViewById(R.id.number_button_2);
			numberButton3 = container.findViewById(R.id.number_button_3);
			numberButton4 = container.findViewById(R.id.number_button_4);
			numberButton5 = container.findViewById(R.id.number_button_5);
			numberButton6 = container.findViewById(R.id.number_button_6);
			addButton = container.findViewById(R.id.add_button);
			numberButton7 = container.findViewById(R.id.number_button_7);
			numberButton8 = container.findViewById(R.id.number_button_8);
			numberButton9 = container.findViewById(R.id.number_button_9);
			numberButton0 = container.findViewById(R.id.number_button_0);
			pointButton = container.findViewById(R.id.number_button_ponit);
			deleteButton = container.findViewById(R.id.del_button);
			subButton = container.findViewById(R.id.sub_button);
			buttonContainer = container.findViewById(R.id.buttonContainer);
			infoContainer = container.findViewById(R.id.infocontainer);

			// The lists belong to the long-lived singleton, so clearing them drops key views from
			// an earlier, discarded container.
			numberButtons.clear();
			operationButtons.clear();
			functionButtons.clear();
			operationButtons.add(addButton);
			operationButtons.add(subButton);
			operationButtons.add(pointButton);
			for(TextView operationButton:operationButtons){
				operationButton.setOnClickListener(this);
			}

			final Resources res = context.getResources();
			buttonRow = container.findViewById(R.id.linear);
			// A null title shows as empty text.
			if(priceStr!=null){
				priceName.setText(priceStr);
			}else{
				priceName.setText("");
			}

			if(null!=menu&&menu.length()>0){
				buttonRow.setVisibility(View.VISIBLE);
				int length = menu.length();
				// Caps the menu at six buttons; for example, nine entries give six buttons and the
				// rest are ignored.
				if(length>6){
					length = 6;
				}else{
					length = menu.length();
				}
				for(int i=0;i<length;i++){
					TextView textButton = new TextView(context);
					functionButtons.add(textButton);
					try {
						textButton.setText(menu.getString(i));
						textButton.setTextColor(Color.parseColor("#555454"));
						textButton.setTag("index"+i);
						textButton.setGravity(Gravity.CENTER);

						if(length>=1){
							if(i>0){
								// Weight 1 with MATCH_PARENT gives every menu button an equal
								// share of the row; with three entries, each takes about a third.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
								// Converts 2dp to pixels; at density 2.0 this gives a 4px gap to
								// the left of every button except the first.
								int horizontalSpacing = (int) (2 * context.getResources().getDisplayMetrics().density);
								params.setMargins(horizontalSpacing, 0, 0, 0);
								textButton.setLayoutParams(params);
							}else{
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
								params.setMargins(0, 0, 0, 0);
								textButton.setLayoutParams(params);
							}
						}

						// Default background, which applyStyle may replace when the config has
						// colors for these buttons.
						textButton.setBackgroundDrawable(res.getDrawable(R.drawable.hltkb_functionbutton_selector));
						textButton.setSingleLine();
						textButton.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
						buttonRow.addView(textButton);
					}catch (JSONException e){
						e.printStackTrace();
					}

				}
			}else {
				// With no menu, the row gets zero height plus a 6dp top margin, e.g. 12px at
				// density 2.0, keeping space above the keys.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
				int topMargin = (int) (6 * context.getResources().getDisplayMetrics().density);
				params.setMargins(0, topMargin, 0, 0);
				buttonRow.setLayoutParams(params);
			}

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

			for(TextView numberButton:numberButtons){
				numberButton.setOnClickListener(this);
			}

			for(TextView textButton:functionButtons){
				textButton.setOnClickListener(this);
			}

			// The delete key and the icon also go through onClick; the tags on their views decide
			// what gets reported.
			deleteButton.setOnClickListener(this);
			keyboardIcon.setOnClickListener(this);

			if (container != null) {
				// On touch release, compares the touch point with the container's global visible
				// rectangle and hides the keyboard when the point lies outside it.
				container.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_UP:
								int x = (int) event.getX();
								int y = (int) event.getY();
								Rect r = new Rect();
								container.getGlobalVisibleRect(r);
								if (!r.contains(x, y)) {
									hide();
								}
								break;
						}
						// Returning false leaves the touch unconsumed, so child views still get
						// it.
						return false;
					}
				});
				container.setHideListener(new TradePriceKeyboardListener());
			}

			// Styling runs only when a new view is built, so a config change shows up after the
			// next rebuild.
			applyStyle();
		}
		return container;

	}

	/**
	 * Each color group is applied only when its keys are present and non-empty; otherwise the look
	 * from the layout stays.
	 */
	public void applyStyle(){
		JSONObject config = GmuManager.getInstance().loadGmuConfig("tradekeyboard");
		if(config != null){
			JSONObject  styleConfig = config.optJSONObject("style");
			if (styleConfig != null){
				// -16777216 is opaque black (Color.BLACK), the fallback for any color string that
				// fails to parse.
				int accesstitlecolor = -16777216;
				String  normalButtonBgColor  = styleConfig.optString("normalButtonBgColor","");
				String  opeationButtonBgColor  = styleConfig.optString("opeationButtonBgColor","");
				String  accessButtonBgColor = styleConfig.optString("accessButtonBgColor","");
				String    keyboardBgColor = styleConfig.optString("keyboardBgColor","");
				String   accessButtonTitleColor = styleConfig.optString("accessButtonTitleColor","");
				String  accessDescriptionColor =styleConfig.optString("accessDescriptionColor","");
				String  normalButtonTitleColor  =styleConfig.optString("normalButtonTitleColor","");
				String  opeationButtonTitleColor =styleConfig.optString("opeationButtonTitleColor","");
				String  highlightButtonBgColor = styleConfig.optString("highlightButtonBgColor","");
				String  segmentLineColor = styleConfig.optString("segmentLineColor","");

				//功能按钮
				if(!TextUtils.isEmpty(accessButtonBgColor) && !TextUtils.isEmpty(highlightButtonBgColor)) {
					// Pressed backgrounds for every group need highlightButtonBgColor as well as
					// the group's own normal color; if it fails to parse, this fixed value is used
					// instead.
					int hightBgColor = -2748160;

					try {
						hightBgColor = Color.parseColor(highlightButtonBgColor);
					} catch (Exception e) {

					}
					try {
						accesstitlecolor = Color.parseColor(accessButtonBgColor);
					} catch (Exception e) {

					}
					// Each button gets its own StateListDrawable, because one drawable cannot be
					// shared by several views.
					for (TextView btn : functionButtons) {
						btn.setBackgroundDrawable(createStateBackground(hightBgColor, accesstitlecolor));
					}
				}
				if(!TextUtils.isEmpty(accessButtonTitleColor)){
					int accesstitlecolor1= -16777216;
					try{
						accesstitlecolor1 = Color.parseColor(accessButtonTitleColor);
					}catch(Exception e){

					}
					for(TextView ibtn : functionButtons){
						ibtn.setTextColor(accesstitlecolor1);
					}

				}
				//数字按钮
				if(!TextUtils.isEmpty(normalButtonBgColor) && !TextUtils.isEmpty(highlightButtonBgColor)) {
					int hightBgColor = -2748160;
					int normalBgColor = -16777216;
					try {
						hightBgColor = Color.parseColor(highlightButtonBgColor);
					} catch (Exception e) {

					}
					try {
						normalBgColor = Color.parseColor(normalButtonBgColor);
					} catch (Exception e) {

					}
					for (TextView btn : numberButtons) {
						btn.setBackgroundDrawable(createStateBackground(hightBgColor, normalBgColor));
					}
				}
				if(!TextUtils.isEmpty(normalButtonTitleColor)){
					int  colorKey1= -16777216;
					try{
						colorKey1 = Color.parseColor(normalButtonTitleColor);
					}catch(Exception e){

					}
					for(TextView ibtn : numberButtons){
						ibtn.setTextColor(colorKey1);
					}

				}
				//操作按钮
				if(!TextUtils.isEmpty(opeationButtonBgColor) && !TextUtils.isEmpty(highlightButtonBgColor)) {
					int hightBgColor = -2748160;
					int operationBgColor = -16777216;
					try {
						hightBgColor = Color.parseColor(highlightButtonBgColor);
					} catch (Exception e) {

					}
					try {
						operationBgColor = Color.parseColor(opeationButtonBgColor);
					} catch (Exception e) {

					}
					for (TextView btn : operationButtons) {
						btn.setBackgroundDrawable(createStateBackground(hightBgColor, operationBgColor));
					}
					// The delete key shares the operation keys' background.
					deleteButton.setBackgroundDrawable(createStateBackground(hightBgColor, operationBgColor));
				}

				if(!TextUtils.isEmpty(opeationButtonTitleColor)){
					int  colorKey2= -16777216;
					try{
						colorKey2 = Color.parseColor(opeationButtonTitleColor);
					}catch(Exception e){

					}
					for(TextView ibtn : operationButtons){
						ibtn.setTextColor(colorKey2);
					}
					// The delete key is an image, so the operation title color tints its icon with
					// SRC_IN instead of setting text color.
					deleteButton.setColorFilter(new PorterDuffColorFilter(colorKey2, PorterDuff.Mode.SRC_IN));

				}
				//分割线颜色
				if(!TextUtils.isEmpty(segmentLineColor)){
					int  colorKey= -16777216;
					try{
						colorKey = Color.parseColor(segmentLineColor);
					}catch(Exception e){

					}
					// The same color goes on the key container and the menu row; the gaps between
					// their children show it as divider lines.
					buttonContainer.setBackgroundColor(colorKey);
					buttonRow.setBackgroundColor(colorKey);
				}

				//键盘背景色
				if(!TextUtils.isEmpty(keyboardBgColor)){
					// -1 is opaque white (Color.WHITE), the fallback keyboard background.
					int  colorKey= -1;
					try{
						colorKey = Color.parseColor(keyboardBgColor);
					}catch(Exception e){

					}
					container.setBackgroundColor(colorKey);
				}
				//标题栏标题颜色
				if(!TextUtils.isEmpty(accessDescriptionColor)){
					int  colorKey= -16777216;
					try{
						colorKey = Color.parseColor(accessDescriptionColor);
					}catch(Exception e){

					}
					priceName.setTextColor(colorKey);
				}
			}
		}

	}

		/**
		 * Builds a background that shows the first color while pressed and the second otherwise.
		 */
		public StateListDrawable createStateBackground(int bgcolor4Pressed, int bgcolor1Normal) {
		StateListDrawable bgDrawable = new StateListDrawable();

		ColorDrawable cdPressed = new ColorDrawable(bgcolor4Pressed); //按住态
		ColorDrawable cdNormal = new ColorDrawable(bgcolor1Normal); //普通态

		// The pressed state is added first because StateListDrawable picks the first matching
		// entry, and a pressed key is also enabled; in the reverse order, the pressed color would
		// never appear.
		bgDrawable.addState(new int[]{android.R.attr.state_pressed}, cdPressed);
		bgDrawable.addState(new int[]{android.R.attr.state_enabled}, cdNormal);

		return bgDrawable;
	}

	/**
	 * Does nothing without a click listener, not even for the "hidden" tag, and ignores views with
	 * an empty or null tag.
	 */
	@Override
	public void onClick(View v) {
		if(null != clickListener) {
			// The tag must be a String or this cast throws; menu buttons carry "index" plus their
			// position, e.g. "index2".
			String event = (String)v.getTag();
			if(!TextUtils.isEmpty(event)){
				// Only "hidden" is handled here by hiding; every other tag, including "plus",
				// "minus", "del" and menu indexes, goes to the listener unchanged.
				if("plus".equals(event) || "minus".equals(event)) clickListener.onKeyClick(event);
				else if ("del".equals(event)) clickListener.onKeyClick(event);
				else if ("hidden".equals(event)) hide();
				else if (event.startsWith("index")) clickListener.onKeyClick(event);
				else clickListener.onKeyClick(event);
			}
		}
	}

	//点击之后的回调
	public interface TradePriceKeyboardClickListener {
		/**
		 * Receives the tag of the pressed key, or "hidden" whenever hide runs.
		 */
		public void onKeyClick(String vkey);
	}

}
