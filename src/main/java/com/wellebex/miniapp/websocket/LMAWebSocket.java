/*
 * Wraps an OkHttp WebSocket call so a caller can connect to a URL, send text and close, with
 * events passed to one EventListener. connect closes any socket still held, builds a new client
 * and request, records the call in activeCall and enqueues it. The callbacks then run
 * asynchronously and ignore, or close, anything from a call that is no longer activeCall. The
 * socket is stored in webSocket only in onOpen, so until then send reports an error and close and
 * destroy do nothing. Binary frames are dropped; only text reaches the listener.
 */
package com.wellebex.miniapp.websocket;

import android.support.annotation.Nullable;

import com.wellebex.gmubase.utils.LogUtils;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;

public class LMAWebSocket {


    /**
     * WebSocket close status codes; this class itself sends only CLOSE_NORMAL and
     * CLOSE_GOING_AWAY, while close passes on whatever code the caller gives.
     */
    public static final int CLOSE_NORMAL = 1000;
    public static final int CLOSE_GOING_AWAY = 1001;
    public static final int PROTOCOL_ERROR = 1002;
    public static final int UNSUPPORTED_DATA = 1003;
    public static final int NO_STATUS = 1005;
    public static final int ABNORMAL_CLOSURE = 1006;
    public static final int INVALID_PAYLOAD = 1007;
    public static final int POLICY_VIOLATION = 1008;
    public static final int MESSAGE_TOO_BIG = 1009;
    public static final int MANDATORY_EXTENSION = 1010;
    public static final int INTERNAL_ERROR = 1011;
    public static final int SERVICE_RESTART = 1012;
    public static final int TRY_AGAIN_LATER = 1013;
    public static final int TLS_HANDSHAKE = 1015;
    /**
     * Header that carries the subprotocol when connect is given a non-null one.
     */
    public static final String PROTOCOL_HEADER = "Sec-WebSocket-Protocol";

    /**
     * Set only when a handshake succeeds in onOpen, and reset to null when connect starts a new
     * attempt.
     */
    WebSocket webSocket;
    EventListener listener;
    /**
     * The most recent call started by connect; each callback compares it with its own call so
     * events from a superseded connection are dropped, and it is volatile because those callbacks
     * read it from OkHttp's threads.
     */
    private volatile WebSocketCall activeCall;

    /**
     * Returns before the handshake finishes; the outcome arrives later through the listener's
     * onOpen, onError or onClosed.
     */
    public void connect(String url, @Nullable String protocol, EventListener listener) {

        // A socket already held is closed and cleared first, so send cannot reach it while the new
        // call is pending; a failing close is only logged.
        if (webSocket != null) {
            try {
                webSocket.close(CLOSE_NORMAL, "CLOSE_NORMAL");
            } catch (Exception e) {
                LogUtils.e("LMAWebSocketconnect", e.getMessage());
            }
            webSocket = null;
        }
        // The listener is swapped before the new call starts; late events from an older call are
        // kept away from it by the activeCall checks in the callbacks.
        this.listener = listener;
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        if (protocol != null) {
            requestBuilder.addHeader(PROTOCOL_HEADER, protocol);
        }
        Request request = requestBuilder.url(url).build();
        final WebSocketCall call;
        call = WebSocketCall.create(okHttpClient, request);
        // Must be set before enqueue so that the callbacks can match their call against it.
        activeCall = call;
        // Reads a private field by reflection; any failure here is only logged and the connection
        // still goes ahead.
        try {
            // read back the request headers held by the call
            Field f = WebSocketCall.class.getDeclaredField("request");
            f.setAccessible(true);
            Request requesttemp = (Request) f.get(call);
            Headers headers = requesttemp.headers();
            Map<String, String> req_headers = new HashMap<>();
            for (String key : headers.names()) {
                // values(key) is a list, so a header sent twice becomes text such as "[a, b]".
                String value = headers.values(key).toString();
                req_headers.put(key,value);
            }
        } catch (Exception e) {
            LogUtils.e("DefaultWebSocketAdapter_connect", e.getMessage());
        }

        call.enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Request request, Response response) throws IOException {
                // A socket opened by a superseded call is closed at once rather than stored.
                if (activeCall != call) {
                    webSocket.close(CLOSE_NORMAL, "CLOSE_NORMAL");
                    return;
                }
                // Stored before the listener is told, so a listener that calls send from onOpen
                // finds the socket ready.
                LMAWebSocket.this.webSocket = webSocket;
                LMAWebSocket.this.listener.onOpen();
                Headers headers = response.headers();
                Map<String, String> res_headers = new HashMap<String, String>();
                for (String key : headers.names()) {
                    String value = headers.values(key).toString();
                    res_headers.put(key,value);
                }
            }

            @Override
            public void onMessage(BufferedSource payload, WebSocket.PayloadType type) throws IOException {
                // Text payloads are read whole as UTF-8 and passed on only for the active call.
                if (type != WebSocket.PayloadType.BINARY && activeCall == call) {
                    String strValue = payload.readUtf8();
                    LMAWebSocket.this.listener.onMessage(strValue);
                }
                // Closed whether or not the payload was read, including skipped binary frames.
                payload.close();
            }

            @Override
            public void onPong(Buffer payload) {

            }

            @Override
            public void onClose(int code, String reason) {
                if (activeCall != call) {
                    return;
                }
                // remote is passed as true for every close reported here.
                LMAWebSocket.this.listener.onClosed(code, reason, true);
            }

            @Override
            public void onFailure(IOException e) {
                e.printStackTrace();
                if (activeCall != call) {
                    return;
                }
                // an EOF is reported as a normal close
                if (e instanceof EOFException) {
                    LMAWebSocket.this.listener.onClosed(CLOSE_NORMAL, "CLOSE_NORMAL", true);
                }else{
                    // Any other IOException reaches onError with only its message, which may be
                    // null.
                    LMAWebSocket.this.listener.onError(e.getMessage());
                }

            }
        });
    }

    /**
     * Sends value as one text frame; a failure, or a socket not yet open, is reported through
     * onError instead of being thrown.
     */
    public void send(String value) {
        if (webSocket != null) {
            try {
                Buffer buffer = new Buffer().writeUtf8(value);
                webSocket.sendMessage(WebSocket.PayloadType.TEXT, buffer.buffer());
                buffer.flush();
                buffer.close();
            } catch (Exception e) {
                LogUtils.e("LMAWebSocketsend", e.getMessage());
                notifyError(e.getMessage());
            }
        } else {
            notifyError("WebSocket is not ready");
        }
    }

    /**
     * Uses the caller's code and reason; with no open socket it does nothing, unlike send, which
     * reports an error.
     */
    public void close(int code, String reason) {
        if (webSocket != null) {
            try {
                webSocket.close(code, reason);
            } catch (Exception e) {
                LogUtils.e("LMAWebSocketclose", e.getMessage());
                notifyError(e.getMessage());
            }
        }
    }

    /**
     * Closes with CLOSE_GOING_AWAY and only logs a failure, without calling the listener;
     * webSocket and listener keep their values.
     */
    public void destroy(){
        if (webSocket != null) {
            try {
                webSocket.close(CLOSE_GOING_AWAY,"CLOSE_GOING_AWAY");
            } catch (Exception e) {
                LogUtils.e("LMAWebSocketdestroy", e.getMessage());
            }
        }
    }

    /**
     * Guards against send or close running before any connect has set a listener.
     */
    private void notifyError(String error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public EventListener getListener() {
        return listener;
    }

}
