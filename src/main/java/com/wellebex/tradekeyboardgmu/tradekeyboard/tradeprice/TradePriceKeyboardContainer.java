/*
 * Wraps the price keyboard's root layout so that releasing the Back key while the keyboard has
 * focus closes it through a hide listener instead of passing the key on. The manager sets that
 * listener when it builds the view.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradeprice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class TradePriceKeyboardContainer extends LinearLayout {
	private TradePriceKeyboardManager.HideTradePriceKeyboardListener hideListener;

	public TradePriceKeyboardContainer(Context context) {
		super(context);
	}

	public TradePriceKeyboardContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	
	public TradePriceKeyboardContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The manager passes in a listener whose onHide calls its hide(). Without one, Back behaves as
	 * it would for a plain LinearLayout.
	 */
	public void setHideListener(TradePriceKeyboardManager.HideTradePriceKeyboardListener hideListener) {
		this.hideListener = hideListener;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {	
       // Only the release of Back is consumed, and only when a listener is set. The press event
       // still goes to super, so a Back press is acted on exactly once.
       if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
    	   if(null != hideListener) {
   			hideListener.onHide();
   			return true;
   		}
       }
	   return super.dispatchKeyEvent(event);
	}
}
