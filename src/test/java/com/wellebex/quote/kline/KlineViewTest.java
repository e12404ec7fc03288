/*
 * Draws a KlineView onto a canvas that records every drawText call, so the assertions check the
 * chart's text labels rather than pixels. setUp starts a local trade server holding one fill for
 * account A1 and prepares a session with that account and counter type 2. Each test adds the
 * session to the shared session manager itself, so it can change the counter type first. chart()
 * lays out three daily IF2409 candles and polls for a drawn "B" mark. touch() advances the main
 * looper's clock between down and up, so a hold time turns a tap into a long press.
 */
package com.wellebex.quote.kline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.wellebex.armo.sdk.common.busi.trade.TradeQuery;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.model.Session;
import com.wellebex.common.model.Stock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import server.TradeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KlineViewTest {
    private TradeServer trade;
    private Session session;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        trade = new TradeServer(18083).addFill("A1", "20240103", "2", "1", "1", "IF2409", "沪深300").start();
        // Clears sessions that earlier tests left in the singleton session manager.
        HsConfiguration.getInstance().getSessionManager().getSessions().clear();
        session = new Session();
        session.getUserInfo().put("fund_account", "A1");
        session.getUserInfo().put("counter_type", "2");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        trade.stop();
    }

    /** The texts the chart draws. */
    private static List<String> drawn(KlineView view) {
        List<String> texts = new ArrayList<>();
        // Only the String overload of drawText is overridden, so labels drawn through other
        // overloads are not recorded.
        view.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** IF2409's chart of three days (800 px wide: 266 px a candle), as the quote screen makes it; waits up to 2 s for B marks. */
    private KlineView chart() throws Exception {
        KlineView view = new KlineView(activity, null);
        // Gives the view a parent, then fixes its bounds with layout, since nothing measures it
        // otherwise.
        new FrameLayout(activity).addView(view);
        view.layout(0, 0, 800, 600);
        view.setKlineData(new long[]{20240102, 20240103, 20240104},
                new float[][]{{3500, 3520, 3490, 3501, 100}, {3501, 3530, 3495, 3525, 120}, {3525, 3526, 3480, 3482, 90}});
        view.setStock(new Gson().fromJson("{code:'IF2409',stockName:'沪深300',stockTypeCode:'CCFX.F'}", Stock.class));
        // Up to 100 rounds of 20 ms, redrawing the whole chart each time; the view is returned
        // whether or not a "B" appeared, so tests expecting no marks simply wait the full time.
        for (int i = 0; i < 100 && !drawn(view).contains("B"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return view;
    }

    /**
     * Both events share one downTime; idleFor moves the looper clock forward by holdMs, so 0 gives
     * a tap and 1000 a long press.
     */
    private static void touch(KlineView view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chartMarksTradesSwitchesPeriodCyclesIndicatorsAndShowsTheCrossCursor() throws Exception {
        HsConfiguration.getInstance().getSessionManager().addSession(session);
        KlineView view = chart();
        assertTrue("the counter's buy under its day", drawn(view).contains("B"));
        // Sends "周K" through the view's own handler as a period choice; the later "周K  MA10" label
        // confirms it took effect.
        view.handler.obtainMessage(0, "周K").sendToTarget();
        // A tap in the upper area, then one near the bottom edge (y 550 of 600); after both, the
        // title label includes the indicator MA10.
        touch(view, 400, 100, 0);
        touch(view, 400, 550, 0);
        assertTrue(drawn(view).contains("周K  MA10"));

        // x 400 falls in the middle candle (266 to 532 px), dated 20240103 like the server's fill,
        // so a long press there toasts the buy for IF2409.
        touch(view, 400, 100, 1000);
        assertEquals("买 IF2409", ShadowToast.getTextOfLatestToast());
        // At x 10, in the first candle, a long press shows the cross cursor's label with date
        // 20240102 and close 3501.0; a second long press there hides it again.
        touch(view, 10, 100, 1000);
        assertTrue(drawn(view).contains("20240102  3501.0"));
        touch(view, 10, 100, 1000);
        assertFalse(drawn(view).contains("20240102  3501.0"));

        // A new view reads the chosen period and indicator back, and the runtime config holds "1"
        // under the indicator key.
        KlineView again = chart();
        assertTrue("period and indicator kept", drawn(again).contains("周K  MA10"));
        assertEquals("1", HsConfiguration.getInstance().getRuntimeConfig().getValue("key_kline_zhibiao_click_2"));
    }

    @Test
    public void marksNeedCounterTwoOrFourAndAFillPushRebuildsThem() throws Exception {
        // The same session object is changed between charts: counter type 3 draws no mark, and
        // type 4 draws the server's B again.
        session.getUserInfo().put("counter_type", "3");
        HsConfiguration.getInstance().getSessionManager().addSession(session);
        assertFalse("counter 3", drawn(chart()).contains("B"));
        session.getUserInfo().put("counter_type", "4");
        KlineView view = chart();
        assertTrue("counter 4", drawn(view).contains("B"));

        // A pushed query with two rows: a sell on 20240104 for lowercase if2409, and a buy for
        // IF2410. The expected result shows only an S, so the lowercase code still matches IF2409,
        // the other contract draws nothing, and the earlier B is gone.
        session.putTradeQuery("A1_chengjiao", new TradeQuery(("{columns:['init_date','business_amount','futures_direction','entrust_bs','contract_code','contract_name'],"
                + "rows:[['20240104','1','平仓','卖出','if2409','沪深300'],['20240102','1','开仓','买入','IF2410','沪深300']]}").getBytes(StandardCharsets.UTF_8)));
        // The model is built on the existing view and given an empty map; the rebuild draws from
        // the query stored in the session under A1_chengjiao.
        new KlineBSModel(view).onChengjiaoUpdate(new HashMap<>());
        List<String> marks = drawn(view);
        assertTrue(marks.toString(), marks.contains("S") && !marks.contains("B"));
    }
}
