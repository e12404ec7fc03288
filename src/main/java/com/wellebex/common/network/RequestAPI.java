/*
 * Sends trade packets and the site-info request asynchronously on the shared OkHttp client and
 * turns each outcome into a Handler message. A trade call, answered or failed, produces a
 * NetworkEvent whose JSON holds returnCode, errorNo and errorInfo, so handlers see one shape for
 * both cases. The site-info call posts the same object, a ConfigInfo or the exception, under two
 * message types.
 */
package com.wellebex.common.network;

import android.os.Handler;

import com.wellebex.armo.sdk.common.busi.TablePacket;
import com.wellebex.armo.sdk.interfaces.event.INetworkEvent;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.setting.activity.ConfigInfo;
import com.wellebex.setting.activity.NetWorkConstant;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests to the trade counter (param "trade_server": POST /request with the packet, the answer packet reaches the
 * handler as an INetworkEvent, what = function id) and to the site-info server (param "site_server": GET /siteinfo).
 */
public class RequestAPI {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static String server(String key) {
        return HsConfiguration.getInstance().getParamConfig().getConfig(key);
    }

    public static void sendRequest(final TablePacket packet, final Handler handler) {
        Request request = new Request.Builder().url(server("trade_server") + "/request").post(RequestBody.create(JSON, packet.toBytes())).build();
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure becomes a made-up answer with returnCode -1, errorNo "-1" and
                // the exception text, which JSONObject.quote escapes so quotes inside the message
                // keep the JSON valid.
                answer(handler, packet.getFunctionId(), ("{\"returnCode\":-1,\"errorNo\":\"-1\",\"errorInfo\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer(handler, packet.getFunctionId(), response.body().bytes());
            }
        });
    }

    private static void answer(Handler handler, int functionId, byte[] body) {
        NetworkEvent event = new NetworkEvent(functionId, body);
        // what is the event's function id, which is the one in the answer JSON when present and
        // otherwise the packet's, so a handler switching on what follows the server.
        handler.obtainMessage(event.getFunctionId(), event).sendToTarget();
    }

    /** Site info {"quote_site_info","trade_site_info"}: answered as HSN_REQUEST_TYPE_WEB_INFO and HSN_REQUEST_TYPE_QUOTE_SITE. */
    public static void requestSiteInfo(final HsHandler handler) {
        OkHttpUtils.getClient().newCall(new Request.Builder().url(server("site_server") + "/siteinfo").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                send(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A body ConfigInfo cannot take throws into the catch and is posted as the
                    // error instead.
                    send(new ConfigInfo(response.body().string()));
                } catch (Exception e) {
                    send(e);
                }
            }

            private void send(Object obj) {
                // Both messages carry the same object; on an HsHandler an exception goes to
                // onHsError twice and a ConfigInfo to onHsMessage twice.
                handler.obtainMessage(NetWorkConstant.HSN_REQUEST_TYPE_WEB_INFO, obj).sendToTarget();
                handler.obtainMessage(NetWorkConstant.HSN_REQUEST_TYPE_QUOTE_SITE, obj).sendToTarget();
            }
        });
    }

    private static class NetworkEvent implements INetworkEvent {
        private final byte[] body;
        private final JSONObject answer;
        private final int functionId;

        /**
         * An empty or non-JSON body does not throw here: it yields an answer with returnCode -1
         * and the parse error as errorInfo, so every getter still works.
         */
        NetworkEvent(int functionId, byte[] body) {
            this.body = body;
            JSONObject parsed;
            try {
                parsed = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                parsed = new JSONObject();
                try {
                    parsed.put("returnCode", -1).put("errorNo", "-1").put("errorInfo", String.valueOf(e));
                } catch (Exception ignored) {
                }
            }
            this.answer = parsed;
            this.functionId = answer.optInt("functionId", functionId);
        }

        public String getErrorNo() {
            // A missing errorNo reads as "0" and a missing returnCode as 0 through optInt, so an
            // answer without these fields looks like success.
            return answer.optString("errorNo", "0");
        }

        public int getReturnCode() {
            return answer.optInt("returnCode");
        }

        public String getErrorInfo() {
            return answer.optString("errorInfo");
        }

        public int getFunctionId() {
            return functionId;
        }

        public byte[] getMessageBody() {
            return body;
        }
    }
}
