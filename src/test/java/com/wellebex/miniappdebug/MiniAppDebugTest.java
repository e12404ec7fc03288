/*
 * Checks that a mini app opened in debug mode runs through a websocket relay. The test's own
 * LMAWebSocket acts as the debugger: it connects to a local relay server and parses every message
 * forwarded to it into received. Once the debug key is set to the relay address and debugging has
 * started, opening the app gives a LMADebugBridge. That bridge sends its script and navigation out
 * as LightDebug messages. Messages the debugger sends back patch the page, call a JS API and open
 * or close pages. tearDown resets each singleton it touched so the next test starts clean.
 */
package com.wellebex.miniappdebug;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.websocket.EventListener;
import com.wellebex.miniapp.websocket.LMAWebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.WebSocketStubServer;

import static com.wellebex.miniapp.MiniAppEngineTest.assertPatch;
import static com.wellebex.miniapp.MiniAppEngineTest.open;
import static com.wellebex.miniapp.MiniAppEngineTest.pref;
import static com.wellebex.miniapp.MiniAppEngineTest.waitFor;
import static com.wellebex.miniapp.MiniAppEngineTest.writeApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniAppDebugTest {
    /**
     * A copy-on-write list, because the listener adds from the socket's thread while find iterates
     * on the test thread.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final LMAWebSocket debugger = new LMAWebSocket();
    private WebSocketStubServer relay;

    @After
    public void tearDown() throws Exception {
        LMADebugManager.getInstance().stopDebug(false);
        LMAJSCoreManager.getInstance().setDebugKey("");
        if (LMAJSCoreManager.getInstance().getBridge("debug1") != null) LMAJSCoreManager.getInstance().getBridge("debug1").release();
        debugger.close(LMAWebSocket.CLOSE_NORMAL, "done");
        relay.stop();
        HybridCore.getInstance().exitXUIMode();
    }

    /**
     * Polls through waitFor, then asserts with the whole received list in the message, so a
     * timeout shows what did arrive; returns the message's params object, or null if it has none.
     */
    private JSONObject awaitMessage(String method, String contains) throws InterruptedException {
        waitFor(() -> find(method, contains) != null);
        JSONObject message = find(method, contains);
        assertTrue("no " + method + " with " + contains + " in " + received, message != null);
        return message.optJSONObject("params");
    }

    /**
     * Matches the method exactly but matches contains against the message's whole JSON text, so
     * the substring can sit anywhere in params.
     */
    private JSONObject find(String method, String contains) {
        for (JSONObject m : received) if (method.equals(m.optString("method")) && m.toString().contains(contains)) return m;
        return null;
    }

    /**
     * Wraps params in the method/params envelope the debugger side uses; params must be valid JSON
     * text or the JSONObject constructor throws.
     */
    private void send(String method, String params) throws Exception {
        debugger.send(new JSONObject().put("method", method).put("params", new JSONObject(params)).toString());
    }

    @Test
    public void debuggerRunsTheAppThroughTheRelay() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        relay = WebSocketStubServer.start(0, true);
        String server = "ws://127.0.0.1:" + relay.getPort();
        // A one-element array so the anonymous listener can set a flag that the lambda passed to
        // waitFor can read.
        final boolean[] opened = {false};
        debugger.connect(server, null, new EventListener() {
            public void onOpen() { opened[0] = true; }
            public void onMessage(String message) {
                try { received.add(new JSONObject(message)); } catch (Exception ignored) { }
            }
            public void onClosed(int code, String reason, boolean remote) { }
            public void onError(String error) { }
        });
        // Waits for onOpen before setting the debug key and starting debugging, so the debugger is
        // connected before the app sends anything.
        waitFor(() -> opened[0]);
        LMAJSCoreManager.getInstance().setDebugKey(server);
        LMADebugManager.getInstance().startDebug();

        String bundle = "Page('/index',{data:{}});";
        File dir = writeApp("debug1", bundle);
        WebView web = open("debug1", false);
        assertTrue(LMAJSCoreManager.getInstance().getBridge("debug1") instanceof LMADebugBridge);
        JSONObject imported = awaitMessage("LightDebug.importScript", "Page(");
        // The imported script must be exactly the bundle written by writeApp, and its bundleUrl
        // must be a file URL to app.miniapp.js inside that app's directory.
        assertEquals(bundle + " file://" + dir + "/app.miniapp.js", imported.getString("source") + " " + imported.getString("bundleUrl"));
        awaitMessage("LightDebug.eval", "navigate");

        send("LightDebug.postPatch", "{pageId:'p1',patch:'<b>from the debugger</b>'}");
        assertPatch(web, "<b>from the debugger</b>");

        send("LightDebug.callJSAPI", "{name:'winner.writeData',data:{key:'debugged',value:'42'},callbackId:'hsbcb_9',pageId:'p1'}");
        // The JS API's result comes back as an eval whose source names callback hsbcb_9 and
        // carries error_code "0"; the value also lands in preferences under "debugged".
        assertTrue(awaitMessage("LightDebug.eval", "hsbcb_9").getString("source").contains("\"error_code\":\"0\""));
        assertEquals("42", pref("debugged"));

        send("LightDebug.triggerEvent", "{action:'goPage',params:{path:'/detail'}}");
        // goPage must start an LMAActivity whose extras carry the app key debug1 and the new page
        // path.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(LMAActivity.class.getName() + " debug1 /detail",
                page.getComponent().getClassName() + " " + page.getStringExtra("lma_key") + " " + page.getStringExtra("lmaPageid"));

        // Registers the activity with the page manager so that navigateBack with delta 1 has a
        // page to finish.
        HybridCore.getInstance().getPageManager().addPage(activity);
        send("LightDebug.triggerEvent", "{action:'navigateBack',params:{delta:1}}");
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
