/*
 * Binds quote rows through the real RAdapter and QuoteListViewHolder, then reads back what each
 * row shows. setUp starts a local quote server with a single IF2409 line and asks H5DataCenter for
 * that stock. It pumps the main looper until the handler answers, so the request has completed
 * before any row is bound. Each test builds QuoteListModel rows from Gson JSON, each with a chosen
 * change and amount display type. It then compares the name, price, change and amount texts and
 * the price's colour against expected values.
 */
package com.wellebex.quote;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wellebex.common.model.Stock;
import com.wellebex.common.network.H5DataCenter;
import com.wellebex.common.utils.ColorUtils;
import com.wellebex.quote.holder.QuoteListViewHolder;
import com.wellebex.quote.model.QuoteListModel;
import com.wellebex.widget.adapter.RAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import server.QuoteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuoteListTest {
    private QuoteServer quotes;

    @Before
    public void setUp() throws Exception {
        // The server gets one comma-separated line for IF2409; the port is fixed, so it must be
        // free when the test runs.
        quotes = new QuoteServer(18082, Arrays.asList("IF2409,沪深300指数期货2409,CCFX.F,3500.2,1")).start();
        AtomicBoolean answered = new AtomicBoolean();
        H5DataCenter.getInstance().requestStockInfo("IF2409", false, 0, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                answered.set(true);
            }
        }, "digits");
        // 300 rounds of a 10 ms sleep plus a main-looper idle give the answer about 3 s to arrive;
        // the assert after the loop fails the setup if it never does.
        for (int i = 0; i < 300 && !answered.get(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(answered.get());
    }

    @After
    public void tearDown() {
        quotes.stop();
    }

    /**
     * Gson parses the lenient single-quoted JSON into Stock; the two display types are stored on
     * the model unchanged and read by the view holder when it binds.
     */
    private static QuoteListModel row(String stockJson, int changeDisplayType, int amountDisplayType) {
        QuoteListModel model = new QuoteListModel();
        model.stock = new Gson().fromJson(stockJson, Stock.class);
        model.changeDisplayType = changeDisplayType;
        model.amountDisplayType = amountDisplayType;
        return model;
    }

    /** The rows as a quote list shows them: {name, price, change, amount} and the price's colour, per row. */
    private static List<Object[]> show(QuoteListModel... rows) {
        // Each call builds a fresh activity; setContentView followed by idling the main looper
        // lets layout run, so the adapter's rows exist as children before they are read.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RAdapter<>(activity, Arrays.asList(rows), position -> QuoteListViewHolder.class));
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        List<Object[]> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object[] texts = new Object[5];
            // Slots 0 to 3 take the four texts in this id order and slot 4 takes the price's text
            // colour as an int, so each row compares as a five-element list.
            int[] ids = {R.id.stock_name, R.id.stock_new_price, R.id.stock_risk, R.id.stock_amount};
            for (int j = 0; j < 4; j++) texts[j] = ((TextView) list.getChildAt(i).findViewById(ids[j])).getText().toString();
            texts[4] = ((TextView) list.getChildAt(i).findViewById(R.id.stock_new_price)).getCurrentTextColor();
            shown.add(texts);
        }
        return shown;
    }

    @Test
    public void rowsShowNamePriceChangeAndAmountInRiseAndFallColours() {
        List<Object[]> shown = show(
                row("{code:'IF2409',stockName:'沪深300指数期货2409',stockTypeCode:'CCFX.F',newPrice:3510.24,upDownNum:'10.04',chiCang:123456}", 0, 0),
                row("{code:'10002000',stockName:'50ETF购9月2500',stockTypeCode:'XSHG.O',newPrice:0.1234,upDownNum:'-0.01',anyPersent:'-7.5',amount:'8000'}", 1, 1));
        // The futures row shows price 3510.24 as "3510.2" and chiCang 123456 as "12.35万" under
        // amount type 0; the option row shows 0.1234 as "0.12" and amount 8000 as "8000" under
        // type 1.
        assertEquals(Arrays.asList("沪深300指数期货2409", "3510.2", "10.0", "12.35万", ColorUtils.getRiseColor()), Arrays.asList(shown.get(0)));
        assertEquals(Arrays.asList("10002000", "0.12", "-7.50", "8000", ColorUtils.getFallColor()), Arrays.asList(shown.get(1)));
    }

    @Test
    public void aRowWithoutCodeShowsItsAmount() {
        // Even without a code, the row with amount type 1 shows its amount 8000, and price 1.5 and
        // change 1 as "1.50" and "1.00" in the rise colour.
        List<Object[]> shown = show(row("{stockName:'d',stockTypeCode:'CCFX.F',newPrice:1.5,upDownNum:'0.1',anyPersent:'1',amount:'8000'}", 1, 1));
        assertEquals(Arrays.asList("d", "1.50", "1.00", "8000", ColorUtils.getRiseColor()), Arrays.asList(shown.get(0)));
    }

    @Test
    public void zeroPriceLimitPricesAndTheOtherAmountColumns() {
        // The colour expected for a zero price, read from the same resource the holder can use.
        int neutral = ColorUtils.getColor(R.color.choutitextcolor);
        List<Object[]> shown = show(
                row("{code:'IF2410',stockTypeCode:'CCFX.F',stockName:'a',newPrice:0,upDownNum:'1',chiCang:1200,zuoChiCangLiang:1000}", 0, 3),
                row("{code:'IF2411',stockTypeCode:'CCFX.F',stockName:'b',newPrice:3850.0,highLimitPrice:3850,upDownNum:'350',riZeng:'--'}", 0, 2),
                row("{code:'AAPL',stockTypeCode:'US.W',stockName:'c',newPrice:180.5,upDownNum:'1',otherForienStock:{px_change:-2.5,business_amount:'0'}}", 0, 1));
        // A zero price shows "--" for both price and change in the neutral colour. Under amount
        // type 3, the expected "20.00" equals the rise from zuoChiCangLiang 1000 to chiCang 1200
        // as a percentage: 200 / 1000 × 100.
        assertEquals(Arrays.asList("a", "--", "--", "20.00", neutral), Arrays.asList(shown.get(0)));
        // A price equal to highLimitPrice 3850 is shown in white, and riZeng "--" under amount
        // type 2 stays "--".
        assertEquals(Arrays.asList("b", "3850.0", "350.0", "--", Color.WHITE), Arrays.asList(shown.get(1)));
        // For the US.W row the change -2.50 comes from otherForienStock's px_change rather than
        // upDownNum, and business_amount "0" shows as "--".
        assertEquals(Arrays.asList("c", "180.50", "-2.50", "--", ColorUtils.getFallColor()), Arrays.asList(shown.get(2)));
    }
}
