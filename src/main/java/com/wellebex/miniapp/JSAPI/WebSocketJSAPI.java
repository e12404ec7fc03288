package com.wellebex.miniapp.JSAPI;

import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.miniapp.websocket.EventListener;
import com.wellebex.miniapp.websocket.LMAWebSocket;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketJSAPI {
    /**
     * Suffix for the next connection id; it grows only after a connection is queued, so ids are
     * not reused, e.g. the sixth connect yields "wscb_6" even if earlier ones were closed.
     */
    private static int nextConnectionId = 1;
    /**
     * Created by the first connect; until then send and close report every id as not existing.
     */
    private static ConcurrentLinkedQueue<WebSocketItem> connections;

    /**
     * Each listener copies this at setup, so replacing it later leaves connections already opened
     * on the old callback.
     */
    private static IPluginCallback pluginCallback;

    public static void setPluginCallback(IPluginCallback cb) {
        pluginCallback = cb;
    }

    /**
     * 建立连接
     */
    public void connect(JSONObject param) {
        if (connections == null) {
            connections = new ConcurrentLinkedQueue<>();
        }

        if (param != null && param.has("server")) {
            // The value is trimmed first, so a server of only spaces fails as empty with 10002
            // rather than as missing with 10001.
            String server = param.optString("server").trim();
            if (TextUtils.isEmpty(server)) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[server]");
                }
                return;
            }

            if (!server.startsWith("ws://") && !server.startsWith("wss://")) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[server]必须是ws或wss协议地址");
                }
                return;
            }

            LMAWebSocket webSocket = new LMAWebSocket();
            WebSocketEventListener listener = new WebSocketEventListener();
            // The listener and the queued item take the same counter value, so the events and
            // later send or close calls refer to one id.
            listener.setup("wscb_" + nextConnectionId, pluginCallback);
            // The socket starts connecting before the eviction below, so the limit of five counts
            // queued entries, not connection attempts.
            webSocket.connect(server, null, listener);

            // 最多保留 5 个连接，超出时关闭最久未活动的连接
            if (connections.size() == 5) {
                // Picks the entry idle the longest. An entry is always chosen, and on a tie the
                // first one found is kept.
                long curr = System.currentTimeMillis();
                // Example: with five entries idle 3 s, 9 s, 1 s, 9 s and 2 s, the second is
                // chosen, because the fourth only equals its 9 s.
                WebSocketItem closeItem = null;
                long closeTime = 0;
                for (WebSocketItem it : connections) {
                    if (closeItem == null || closeTime < curr - it.lastActiveTime) {
                        closeTime = curr - it.lastActiveTime;
                        closeItem = it;
                    }
                }
                if (closeItem != null) {
                    // The evicted entry is closed with 1001 (going away) and removed, leaving four
                    // before the new item is offered.
                    closeItem.socket.close(1001, "CLOSE_GOING_AWAY");
                    connections.remove(closeItem);
                }
            }

            WebSocketItem item = new WebSocketItem("wscb_" + nextConnectionId, webSocket);
            connections.offer(item);
            nextConnectionId++;
        } else {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[server]");
            }
        }
    }

    /**
     * 发送消息
     */
    public void send(JSONObject param) {
        if (param != null && param.has("connectionId")) {
            // Uses the same trimming and empty check as connect, so an id of spaces fails with
            // 10002.
            String connectionId = param.optString("connectionId").trim();
            if (TextUtils.isEmpty(connectionId)) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不能为空字符串");
                }
                return;
            }

            if (connections == null) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不存在");
                }
                return;
            }

            if (param.has("message")) {
                String message = param.optString("message");
                WebSocketItem item = null;
                for (WebSocketItem it : connections) {
                    if (connectionId.equals(it.connectionId)) {
                        // Sending counts as activity for eviction, while incoming messages never
                        // touch this timestamp.
                        it.lastActiveTime = System.currentTimeMillis();
                        // Only the first item with a matching id gets the message, and ids are
                        // unique because the counter only grows.
                        it.socket.send(message);
                        item = it;
                        break;
                    }
                }
                // Success is silent; no callback is made once the message is handed to the socket.
                if (item != null) {
                    return;
                } else {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不存在");
                    }
                    return;
                }
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[message]");
                }
            }
        } else {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[connectionId]");
            }
        }
    }

    /**
     * 关闭连接
     */
    public void close(JSONObject param) {
        // Validates like send; a found connection is closed with 1001 and removed, so a second
        // close on the same id reports 10002.
        if (param != null && param.has("connectionId")) {
            String connectionId = param.optString("connectionId").trim();
            if (TextUtils.isEmpty(connectionId)) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不能为空字符串");
                }
                return;
            }

            if (connections == null) {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不存在");
                }
                return;
            }

            WebSocketItem item = null;
            for (WebSocketItem it : connections) {
                if (connectionId.equals(it.connectionId)) {
                    it.lastActiveTime = System.currentTimeMillis();
                    it.socket.close(1001, "CLOSE_GOING_AWAY");
                    // Removing during iteration is allowed because ConcurrentLinkedQueue iterators
                    // are weakly consistent, and the loop breaks right after.
                    connections.remove(it);
                    item = it;
                    break;
                }
            }
            if (item != null) {
                return;
            } else {
                if (pluginCallback != null) {
                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[connectionId]不存在");
                }
                return;
            }
        } else {
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[connectionId]");
            }
        }
    }

    /**
     * Pairs a connection id with its socket; lastActiveTime starts at creation, is refreshed by
     * send and close, and decides eviction in connect.
     */
    private class WebSocketItem {
        public String connectionId;
        public LMAWebSocket socket;
        public long lastActiveTime;

        public WebSocketItem(String connectionId, LMAWebSocket socket) {
            this.connectionId = connectionId;
            this.socket = socket;
            this.lastActiveTime = System.currentTimeMillis();
        }
    }

    /**
     * Forwards socket events to the script as success callbacks holding connectionId, event and a
     * payload; each handler builds the same shape except onError, which uses the key "errorInfo"
     * instead of "data".
     */
    public class WebSocketEventListener implements EventListener {
        String connectionId;
        IPluginCallback callback;

        /**
         * Has to run before the listener reaches a socket, or every event is dropped while
         * callback is null.
         */
        public void setup(String connectionId, IPluginCallback cb) {
            this.callback = cb;
            this.connectionId = connectionId;
        }

        public IPluginCallback getCallback() {
            return this.callback;
        }

        @Override
        public void onOpen() {
            if (this.callback != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("connectionId", this.connectionId);
                    result.put("event", "onOpen");
                    result.put("data", "Success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If a put throws, the partly filled object is still sent.
                this.callback.sendSuccessInfoJavascript(result);
            }
        }

        @Override
        public void onMessage(String message) {
            if (this.callback != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("connectionId", this.connectionId);
                    result.put("event", "onMessage");
                    result.put("data", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.callback.sendSuccessInfoJavascript(result);
            }
        }

        @Override
        public void onClosed(int code, String closeInfo, boolean wasClean) {
            if (this.callback != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("connectionId", this.connectionId);
                    // The event is named "onClose" and carries only closeInfo; code and wasClean
                    // are not forwarded.
                    result.put("event", "onClose");
                    result.put("data", closeInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.callback.sendSuccessInfoJavascript(result);
            }
        }

        @Override
        public void onError(String errorInfo) {
            if (this.callback != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("connectionId", this.connectionId);
                    result.put("event", "onError");
                    result.put("errorInfo", errorInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.callback.sendSuccessInfoJavascript(result);
            }
        }
    }
}
