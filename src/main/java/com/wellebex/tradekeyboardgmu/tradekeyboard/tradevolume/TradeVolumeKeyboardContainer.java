/*
 * A LinearLayout used as the trade volume keyboard's root view that turns a Back key release into
 * a hide request sent to the listener set through setHideListener.
 */
package com.wellebex.tradekeyboardgmu.tradekeyboard.tradevolume;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * 交易键盘View容器（获取BACK事件处理隐藏功能）
 */
public class TradeVolumeKeyboardContainer extends LinearLayout {

    private TradeVolumeKeyboardManager.HideTradeVolumeKeyboardListener hideListener;

    public TradeVolumeKeyboardContainer(Context context) {
        super(context);
    }

    public TradeVolumeKeyboardContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TradeVolumeKeyboardContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHideListener(TradeVolumeKeyboardManager.HideTradeVolumeKeyboardListener listener) {
        this.hideListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release is handled, so one Back press fires onHide once. The matching key-down,
        // and every event when no listener is set, go to the normal LinearLayout dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (hideListener != null) {
                hideListener.onHide();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
