/*
 * Turns gestures on a KlineView into chart actions, reading and writing the view's fields
 * directly. Fling, scroll and long press ask the parent not to intercept further touch events, so
 * the chart keeps the gesture. Long press also posts the view's long-press task. A single tap
 * either dismisses the crosshair or advances the indicator count of the tapped area and stores it,
 * then redraws only when a refresh flag is set.
 */
package com.wellebex.quote.kline;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.wellebex.common.config.HsConfiguration;

class KlineGestureListener
        implements GestureDetector.OnGestureListener {
    final KlineView klineView;

    KlineGestureListener(KlineView klineView) {
        this.klineView = klineView;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true on down lets the detector go on reporting scroll, fling and tap for this
        // gesture.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent first, MotionEvent second, float velocityX, float velocityY) {
        klineView.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        klineView.getParent().requestDisallowInterceptTouchEvent(true);
        // Even with zero delay, the task runs on a later pass of the view's handler, after this
        // callback returns.
        klineView.handler.postDelayed(klineView.longPressRunnable, 0L);
    }

    @Override
    public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
        klineView.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A nonzero crossIndex means the crosshair is showing, so the tap clears it instead of
        // switching indicators.
        if (klineView.crossIndex != 0) {
            klineView.crossIndex = 0;
            klineView.resetCross();
        } else {
            // 按点击位置所在区域累计指标切换次数
            klineView.touchY = event.getY();
            // A tap above firstAreaBottom counts for area 1, one below secondAreaTop counts for
            // area 2, and anything between counts for area 3. Each count is stored as a string
            // under a key that differs for foreign stocks, so foreign and other stocks keep
            // separate counts.
            if (klineView.touchY < klineView.firstAreaBottom) {
                klineView.zhibiaoClick1++;
                String str = String.valueOf(klineView.zhibiaoClick1);
                if (klineView.isForeign()) {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_foreign_zhibiao_click_1", str);
                } else {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_zhibiao_click_1", str);
                }
            } else if (klineView.touchY > klineView.secondAreaTop) {
                klineView.zhibiaoClick2++;
                String str = String.valueOf(klineView.zhibiaoClick2);
                if (klineView.isForeign()) {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_foreign_zhibiao_click_2", str);
                } else {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_zhibiao_click_2", str);
                }
            } else {
                klineView.zhibiaoClick3++;
                String str = String.valueOf(klineView.zhibiaoClick3);
                if (klineView.isForeign()) {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_foreign_zhibiao_click_3", str);
                } else {
                    HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_zhibiao_click_3", str);
                }
            }
        }
        // Redraws only when the sum of the six refresh flags is nonzero.
        if ((klineView.firstRefreshFlag
                + klineView.secondRefreshFlag
                + klineView.thirdRefreshFlag
                + klineView.fourthRefreshFlag
                + klineView.fifthRefreshFlag
                + klineView.sixthRefreshFlag) != 0) {
            klineView.redraw();
        }
        return true;
    }
}
