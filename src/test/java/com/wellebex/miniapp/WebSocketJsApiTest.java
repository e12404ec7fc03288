/*
 * Drives the websocket actions of JsApi against a local echo server that is started on a free port
 * before each test and stopped after it. Each call answers synchronously. Event answers carry
 * their fields under "data", so connect, send and close can run in order on the connectionId that
 * onOpen returned. The error test stops the server first, so its old port refuses connections, and
 * then checks that the other bad inputs get result codes.
 */
package com.wellebex.miniapp;

import com.wellebex.JsApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.WebSocketStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WebSocketJsApiTest {
    private final JsApi api = new JsApi();
    private WebSocketStubServer echo;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back through getPort.
        echo = WebSocketStubServer.start(0, false);
    }

    @After
    public void tearDown() throws Exception {
        echo.stop();
    }

    /**
     * Unwraps the "data" object holding event, connectionId and payload; result-code answers are
     * read from the top level instead.
     */
    private JSONObject event(String action, String params) throws Exception {
        return api.call(action, params).getJSONObject("data");
    }

    @Test
    public void connectSendsEchoAndCloses() throws Exception {
        JSONObject open = event("websocket.connect", "{server:'ws://127.0.0.1:" + echo.getPort() + "'}");
        assertEquals("onOpen", open.getString("event"));
        String id = open.getString("connectionId");
        JSONObject message = event("websocket.send", "{connectionId:'" + id + "',message:'hello 42'}");
        assertEquals("onMessage " + id + " hello 42", message.getString("event") + " " + message.getString("connectionId") + " " + message.getString("data"));
        assertEquals("onClose", event("websocket.close", "{connectionId:'" + id + "'}").getString("event"));
    }

    @Test
    public void badAddressesAndIdsAnswerErrors() throws Exception {
        // Keeping the port after stopping the server gives an address that refuses connections,
        // which makes connect answer an onError event with a non-empty errorInfo.
        int closed = echo.getPort();
        echo.stop();
        JSONObject error = event("websocket.connect", "{server:'ws://127.0.0.1:" + closed + "'}");
        assertEquals("onError", error.getString("event"));
        assertFalse(error.optString("errorInfo").isEmpty());
        // A non-ws scheme, a missing server and an unknown connection id each get a result code
        // directly, without any event.
        assertEquals("10002", api.call("websocket.connect", "{server:'http://127.0.0.1:" + closed + "'}").getString("resultCode"));
        assertEquals("10001", api.call("websocket.connect", "{}").getString("resultCode"));
        assertEquals("10002", api.call("websocket.send", "{connectionId:'wscb_0',message:'x'}").getString("resultCode"));
    }
}
