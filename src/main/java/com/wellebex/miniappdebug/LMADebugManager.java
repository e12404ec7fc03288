package com.wellebex.miniappdebug;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.debug.IDebugManager;
import com.wellebex.miniapp.websocket.EventListener;
import com.wellebex.miniapp.websocket.LMAWebSocket;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Debugs a mini app from a debug server: a websocket to the address in the manager's debug key carries
 * the debug bridge's messages out, and each {method, params} the server sends goes to the attached
 * bridge's injectData on the main thread.
 */
public class LMADebugManager implements IDebugManager {
    private static final String TAG = "LMADebugManager";
    private static LMADebugManager sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ILMAJSBridge bridge;
    private DebugClient client;
    private boolean enabled;
    private boolean needReconnect;

    public static synchronized LMADebugManager getInstance() {
        if (sInstance == null) sInstance = new LMADebugManager();
        return sInstance;
    }

    /** The connection to the debug server; messages sent before it opens wait for it. */
    public class DebugClient implements EventListener {
        private final LMAWebSocket socket = new LMAWebSocket();
        private final ArrayList<String> pending = new ArrayList<>();
        private volatile boolean open, closed;

        /** Whether the connection is open or still opening. */
        public boolean isConnected() {
            return !closed;
        }

        public synchronized void send(String message) {
            if (open) socket.send(message);
            else pending.add(message);
        }

        void close() {
            closed = true;
            socket.close(LMAWebSocket.CLOSE_NORMAL, "CLOSE_NORMAL");
        }

        @Override
        public synchronized void onOpen() {
            open = true;
            needReconnect = false;
            for (String message : pending) socket.send(message);
            pending.clear();
        }

        @Override
        public void onMessage(final String message) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        JSONObject json = new JSONObject(message);
                        JSONObject params = json.optJSONObject("params");
                        if (bridge != null) bridge.injectData(json.optString("method"), params != null ? params : new JSONObject());
                    } catch (Exception e) {
                        LogUtils.e(TAG, "bad debug message " + message, e);
                    }
                }
            });
        }

        @Override
        public void onClosed(int code, String reason, boolean remote) {
            closed = true;
        }

        @Override
        public void onError(String error) {
            closed = true;
            LogUtils.e(TAG, "debug server: " + error);
        }
    }

    /** Connects to the debug server named by the debug key (ws://, or http:// taken as ws://). */
    @Override
    public void init() {
        String server = LMAJSCoreManager.getInstance().getDebugKey();
        if (TextUtils.isEmpty(server)) return;
        if (client != null) client.close();
        client = new DebugClient();
        client.socket.connect(server.replaceFirst("^http", "ws"), null, client);
    }

    @Override
    public void attachBridge(ILMAJSBridge lmaJSBridge) {
        bridge = lmaJSBridge;
    }

    @Override
    public void setEnabled(boolean isOpen) {
        if (isOpen) startDebug();
        else stopDebug(false);
    }

    /** Turns the manager's debug mode on (bridges are then built as debug bridges) and connects. */
    public void startDebug() {
        enabled = true;
        LMAJSCoreManager.getInstance().setDebugMode(true, false);
        init();
    }

    public void stopDebug(boolean refresh) {
        enabled = false;
        if (client != null) client.close();
        client = null;
        bridge = null;
        LMAJSCoreManager.getInstance().setDebugMode(false, refresh);
    }

    public DebugClient getClient() {
        return client;
    }

    /** A message could not be sent: connects again when the connection has gone. */
    public void setNeedReconnect(boolean reconnect) {
        needReconnect = reconnect;
        if (reconnect && enabled && (client == null || !client.isConnected())) init();
    }
}
