/*
 * Runs the long-press action using the touch position the view last stored. It removes a crosshair
 * that is showing. Otherwise, inside the chart area, it lets an area handler take the press, or
 * places the crosshair at the data index under x.
 */
package com.wellebex.quote.kline;

class KlineLongPressTask
        implements Runnable {
    final KlineView klineView;

    KlineLongPressTask(KlineView klineView) {
        this.klineView = klineView;
    }

    @Override
    public void run() {
        // 已显示十字光标时，长按取消光标
        if (klineView.crossIndex != 0) {
            klineView.crossIndex = 0;
            klineView.resetCross();
            klineView.redraw();
            return;
        }
        float x = klineView.touchX;
        float y = klineView.touchY;
        if (klineView.isInChartArea(x, y)) {
            if (klineView.canHandleAreaTouch()) {
                // When handleAreaTouch returns false, the press falls through to the crosshair,
                // the same as when area touches cannot be handled.
                if (klineView.handleAreaTouch(x, y)) {
                    klineView.redraw();
                } else {
                    klineView.crossIndex = klineView.getIndexAtX(x);
                    klineView.redraw();
                }
            } else {
                klineView.crossIndex = klineView.getIndexAtX(x);
                klineView.redraw();
            }
        }
    }
}
