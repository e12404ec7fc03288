/*
 * Tests the trade connection utilities against a local TradeServer on port 18083 that records
 * every request in its received list. Sessions are registered through the shared session manager
 * and parameters are written to the param_config preferences. fill broadcasts a fill report, after
 * which settle waits for exactly the expected number of requests and drains the main looper so
 * replies are handled. The tests cover keep-alive timing, one-time fill popups with the reverse
 * order they trigger, and failure toasts from an unknown account or a gateway answering with an
 * HTML error page.
 */
package com.wellebex.trade;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.model.FutureFanShouMessage;
import com.wellebex.common.model.Session;
import com.wellebex.trade.spare.activity.SoftDownLoadActivity;
import com.wellebex.trade.utils.TradeConnectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import server.TradeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TradeTest {
    private TradeServer trade;

    @Before
    public void setUp() throws Exception {
        // S1, A1 and FA1 are the values the tests reuse for requests the server accepts; S9 and
        // FA9 are ones it does not hold.
        trade = new TradeServer(18083).addAccount("S1", "A1", "FA1").start();
        // The session manager is a singleton whose sessions outlive a test, so they are cleared
        // before each one.
        HsConfiguration.getInstance().getSessionManager().getSessions().clear();
    }

    @After
    public void tearDown() {
        trade.stop();
    }

    /**
     * The session is both added to the manager and returned, so tests can fill its futures-account
     * and reverse-message maps.
     */
    private static Session session(String sessionNo, String fundAccount) {
        Session session = new Session();
        session.getUserInfo().put("session_no", sessionNo);
        session.getUserInfo().put("fund_account", fundAccount);
        HsConfiguration.getInstance().getSessionManager().addSession(session);
        return session;
    }

    private static void param(String key, String value) {
        // commit rather than apply writes synchronously, so the value is in place before the code
        // under test reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("param_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Lets the counter's answers come back and be handled. */
    private void settle(int received) throws InterruptedException {
        // Polls for up to about 3 seconds (300 × 10 ms), then waits another 300 ms so that surplus
        // requests would arrive too; the final assertion therefore catches too many requests as
        // well as too few.
        for (int i = 0; i < 300 && trade.received.size() < received; i++) Thread.sleep(10);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(received, trade.received.size());
    }

    private static void fill(String entrustNo, String amount) {
        // Sends a fill of IF2409 at 3500.2 with direction 1 and entrust_bs 1, limited to this
        // package; idling the main looper delivers it to receivers registered there.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.wellebex.action.CJHB").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("code", "IF2409").putExtra("price", "3500.2").putExtra("amount", amount).putExtra("direction", "1")
                .putExtra("entrust_bs", "1").putExtra("entrust_no", entrustNo));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void keepAliveRepeatsAtTheIntervalAndRetriesAfterTenSecondsOnLostSession() throws Exception {
        // A 1000 ms interval within a 600000 ms total keeps the repeat running for the whole test.
        param("trade_keeponline_timeinterval", "1000");
        param("trade_keeponline_totaltime", "600000");
        session("S1", "A1");
        TradeConnectUtils.getInstance().startKeepOnline();
        settle(1);
        // The first request carries 65095 and the session number S1.
        assertTrue(trade.received.get(0).contains("65095") && trade.received.get(0).contains("\"S1\""));
        // Advancing the main looper's clock by one interval releases the next keep-alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle(2);
        HsConfiguration.getInstance().getSessionManager().getSessions().clear();
        session("S9", "A9");
        // Restarting with a session the server does not hold sends a request at once (the third),
        // none during the next 9 seconds, one at 10 seconds (the fourth) and then one per second
        // again.
        TradeConnectUtils.getInstance().startKeepOnline();
        settle(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        settle(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        settle(5);
    }

    @Test
    public void fillReportShowsOnceAndCompletedReverseOpensTheOppositeOrder() throws Exception {
        // Turns on the success popup that the first fill is expected to show.
        param("trade_success_popupwindow", "true");
        Robolectric.buildActivity(SoftDownLoadActivity.class).setup();
        Session session = session("S1", "A1");
        // Futures account F1 maps to FA1, the account the reverse order is sent with.
        session.getFuturesAccountMap().put("F1", Collections.singletonList("FA1"));
        long now = System.currentTimeMillis();
        session.getFanShouMessageMap().put("E1", new FutureFanShouMessage(now, 5, "1", "IF2409", "3500.2", "", "", "F1", ""));
        // E2 is 11 seconds old, so the age limit for a pending reverse lies below that; E1 is
        // fresh, and both reverse 5 of IF2409.
        session.getFanShouMessageMap().put("E2", new FutureFanShouMessage(now - 11000, 5, "1", "IF2409", "3500.2", "", "", "F1", ""));
        fill("E1", "2");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String text = ((TextView) popup.getContentView()).getText().toString();
        assertTrue(text, text.contains("买开") && text.contains("委托号E1"));
        // The first fill of 2 out of 5 shows the popup but sends no order.
        settle(0);
        // Adding 3.0 brings the filled amount to 5, completing E1: the popup is not shown again,
        // and one opposite order (entrust_bs 2 for 5, with FA1) goes out while E1 leaves the map.
        fill("E1", "3.0");
        assertSame("shown once per entrust number", popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        settle(1);
        String order = trade.received.get(0);
        assertTrue(order, order.contains("1004") && order.contains("\"entrust_bs\":\"2\"") && order.contains("\"entrust_amount\":\"5\"") && order.contains("FA1"));
        assertFalse(session.getFanShouMessageMap().containsKey("E1"));
        fill("E2", "5");
        assertFalse("too old: dropped", session.getFanShouMessageMap().containsKey("E2"));
        // The dropped E2 sends no request.
        settle(1);
    }

    @Test
    public void aReverseOrderRefusedOrAnsweredWithAnErrorPageReportsOnlyTheFailure() throws Exception {
        Robolectric.buildActivity(SoftDownLoadActivity.class).setup();
        Session session = session("S1", "A1");
        session.getFuturesAccountMap().put("F1", Collections.singletonList("FA9"));   // not held by the counter
        session.getFanShouMessageMap().put("E3", new FutureFanShouMessage(System.currentTimeMillis(), 2, "1", "IF2409", "3500.2", "", "", "F1", ""));
        fill("E3", "2");
        settle(1);
        // The toast is the reverse-open failure prefix followed by the server's
        // account-does-not-exist message.
        assertEquals("反手开仓失败:账户不存在", ShadowToast.getTextOfLatestToast());
        assertNull("no success dialog", ShadowDialog.getLatestDialog());

        // A second loopback server answers /request with 502 and an HTML page, and trade_server
        // points at it so the reverse order gets a reply that is not JSON.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/request", ex -> {
            byte[] page = "<html>502 Bad Gateway</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        try {
            param("trade_server", "http://127.0.0.1:" + gateway.getAddress().getPort());
            session.getFuturesAccountMap().put("F1", Collections.singletonList("FA1"));
            session.getFanShouMessageMap().put("E4", new FutureFanShouMessage(System.currentTimeMillis(), 2, "1", "IF2409", "3500.2", "", "", "F1", ""));
            fill("E4", "2");
            // This server keeps no request count, so the loop polls the toast count instead,
            // idling the looper each round until a second toast appears or about 3 seconds pass.
            for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("反手开仓失败:"));
            assertNull("no success dialog", ShadowDialog.getLatestDialog());
        } finally {
            // Stopping in finally frees the gateway even when an assertion fails.
            gateway.stop(0);
        }
    }
}
