package com.wellebex.quote.kline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.model.Stock;
import com.wellebex.common.utils.ColorUtils;
import com.wellebex.common.utils.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * The K-line chart of a stock, in three areas: candles with a moving average of the close (area 1, top), volume bars
 * with their moving average (area 3, middle), and a moving average of the close (area 2, bottom). A tap on an area
 * switches its average's period, a long press shows the cross cursor or the B/S points under it, and the trade's
 * buy/sell points are marked under their candles.
 */
public class KlineView extends View implements IBSUpdateView {
    static final String[] KLINE_TYPES = {"日K", "周K", "月K", "1分", "5分", "15分", "30分", "60分"};
    static final int[] PERIODS = {5, 10, 20};

    /** Takes a K-line type name (msg.obj) and switches to it. */
    final Handler handler = new KlineTypeHandler(this);
    final Runnable longPressRunnable = new KlineLongPressTask(this);
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new KlineGestureListener(this));
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The 1-based candle under the cross cursor; 0: no cursor. */
    int crossIndex;
    float touchX, touchY, firstAreaBottom, secondAreaTop;
    /** Taps counted per area; each picks its average's period. */
    int zhibiaoClick1, zhibiaoClick2, zhibiaoClick3;
    /** Non-zero once there is something to draw: 1 candles, 2 B/S points. */
    int firstRefreshFlag, secondRefreshFlag, thirdRefreshFlag, fourthRefreshFlag, fifthRefreshFlag, sixthRefreshFlag;

    private int klineType;
    private Stock stock;
    private long[] dates = new long[0];
    private float[][] candles = new float[0][];
    private List<KlineBSBean> bsData = new ArrayList<>();

    public KlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(28);
    }

    /** Shows the stock: restores the stored K-line type and periods, and asks for its B/S points. */
    public void setStock(Stock stock) {
        this.stock = stock;
        HsConfiguration.RuntimeConfig config = HsConfiguration.getInstance().getRuntimeConfig();
        String key = isForeign() ? "key_kline_foreign_zhibiao_click_" : "key_kline_zhibiao_click_";
        zhibiaoClick1 = (int) config.getLong(key + 1);
        zhibiaoClick2 = (int) config.getLong(key + 2);
        zhibiaoClick3 = (int) config.getLong(key + 3);
        klineType = (int) config.getLong("key_kline_type");
        new KlineBSModel(this).requestBsRecords(stock.getCode());
    }

    /** The candles, oldest first: their dates (yyyyMMdd) and {open, high, low, close, volume}. */
    public void setKlineData(long[] dates, float[][] candles) {
        this.dates = dates;
        this.candles = candles;
        crossIndex = 0;
        firstRefreshFlag = 1;
        redraw();
    }

    @Override
    public void updateBsData(List<KlineBSBean> list, boolean fromPush) {
        bsData = list;
        secondRefreshFlag = 2;
        redraw();
    }

    @Override
    public Stock getStock() {
        return stock;
    }

    int getKlineTypeIndex(String name) {
        for (int i = 0; i < KLINE_TYPES.length; i++) {
            if (KLINE_TYPES[i].equals(name)) return i;
        }
        return 0;
    }

    void switchKlineType(int index) {
        klineType = index;
        resetCross();
        redraw();
    }

    void resetCross() {
        crossIndex = 0;
    }

    void redraw() {
        postInvalidate();
    }

    boolean isForeign() {
        return stock != null && Tool.isForeignStockType(stock.getStockTypeCode());
    }

    boolean isInChartArea(float x, float y) {
        return x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight();
    }

    boolean canHandleAreaTouch() {
        return !bsData.isEmpty();
    }

    /** Shows the B/S points of the candle under x; false when it has none. */
    boolean handleAreaTouch(float x, float y) {
        int i = getIndexAtX(x) - 1;
        StringBuilder text = new StringBuilder();
        for (KlineBSBean bs : bsData) {
            if (i >= 0 && bs.getData_date() == dates[i]) text.append("1".equals(bs.getEntrust_bs()) ? "买 " : "卖 ").append(bs.getProd_code()).append(' ');
        }
        if (text.length() == 0) return false;
        Toast.makeText(getContext(), text.toString().trim(), Toast.LENGTH_SHORT).show();
        return true;
    }

    /** The 1-based candle under x; 0 when there are none. */
    int getIndexAtX(float x) {
        if (candles.length == 0) return 0;
        return Math.max(0, Math.min(candles.length - 1, (int) (x / barWidth()))) + 1;
    }

    private float barWidth() {
        return (float) getWidth() / Math.max(1, candles.length);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        firstAreaBottom = h * 0.6f;
        secondAreaTop = h * 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = candles.length;
        float w = barWidth(), max = -Float.MAX_VALUE, min = Float.MAX_VALUE, maxVolume = 0;
        for (float[] c : candles) {
            max = Math.max(max, c[1]);
            min = Math.min(min, c[2]);
            maxVolume = Math.max(maxVolume, c[4]);
        }
        for (int i = 0; i < n; i++) {
            float[] c = candles[i];
            float x = i * w + w / 2;
            paint.setColor(c[3] >= c[0] ? ColorUtils.getRiseColor() : ColorUtils.getFallColor());
            canvas.drawLine(x, y(c[1], max, min, 0, firstAreaBottom), x, y(c[2], max, min, 0, firstAreaBottom), paint);
            canvas.drawRect(x - w / 3, y(Math.max(c[0], c[3]), max, min, 0, firstAreaBottom), x + w / 3,
                    y(Math.min(c[0], c[3]), max, min, 0, firstAreaBottom) + 1, paint);
            canvas.drawRect(x - w / 3, y(c[4], maxVolume, 0, firstAreaBottom, secondAreaTop), x + w / 3, secondAreaTop, paint);
            for (KlineBSBean bs : bsData) {
                if (bs.getData_date() == dates[i]) {
                    canvas.drawText("1".equals(bs.getEntrust_bs()) ? "B" : "S", x - w / 3, y(c[2], max, min, 0, firstAreaBottom) + paint.getTextSize(), paint);
                }
            }
        }
        paint.setColor(Color.BLUE);
        drawLine(canvas, average(3, PERIODS[zhibiaoClick1 % 3]), max, min, 0, firstAreaBottom);
        drawLine(canvas, average(4, PERIODS[zhibiaoClick3 % 3]), maxVolume, 0, firstAreaBottom, secondAreaTop);
        drawLine(canvas, average(3, PERIODS[zhibiaoClick2 % 3]), Float.NaN, Float.NaN, secondAreaTop, getHeight());
        paint.setColor(Color.DKGRAY);
        canvas.drawText(KLINE_TYPES[klineType % KLINE_TYPES.length] + "  MA" + PERIODS[zhibiaoClick1 % 3], 4, paint.getTextSize(), paint);
        if (crossIndex > 0 && crossIndex <= n) {
            float x = (crossIndex - 1) * w + w / 2, y = y(candles[crossIndex - 1][3], max, min, 0, firstAreaBottom);
            canvas.drawLine(x, 0, x, getHeight(), paint);
            canvas.drawLine(0, y, getWidth(), y, paint);
            canvas.drawText(dates[crossIndex - 1] + "  " + candles[crossIndex - 1][3], 4, firstAreaBottom - 4, paint);
        }
    }

    private static float y(float value, float max, float min, float top, float bottom) {
        return max <= min ? bottom : bottom - (value - min) / (max - min) * (bottom - top);
    }

    /** The moving average of field {@code field} over {@code period} candles (NaN before the first full period). */
    private float[] average(int field, int period) {
        float[] values = new float[candles.length];
        float sum = 0;
        for (int i = 0; i < candles.length; i++) {
            sum += candles[i][field] - (i >= period ? candles[i - period][field] : 0);
            values[i] = i >= period - 1 ? sum / period : Float.NaN;
        }
        return values;
    }

    /** Draws the values between top and bottom; NaN max/min: scaled to the values' own range. */
    private void drawLine(Canvas canvas, float[] values, float max, float min, float top, float bottom) {
        if (Float.isNaN(max)) {
            max = -Float.MAX_VALUE;
            min = Float.MAX_VALUE;
            for (float v : values) {
                if (!Float.isNaN(v)) {
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                }
            }
        }
        Path path = new Path();
        boolean started = false;
        float w = barWidth();
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(values[i])) continue;
            float x = i * w + w / 2, y = y(values[i], max, min, top, bottom);
            if (started) path.lineTo(x, y);
            else path.moveTo(x, y);
            started = true;
        }
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
