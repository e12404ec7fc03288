/*
 * Keeps every trade session online for a configured total time by sending one keep-alive request
 * per session and rescheduling after each reply. The singleton's constructor reads the interval
 * and the total time once, and startKeepOnline runs only when both are positive. The handler's
 * start schedules the stop and sends the first round, and each reply reaching handleMessage posts
 * the next round. The stop task clears keepingOnline, so any round still pending sends nothing.
 */
package com.wellebex.trade.utils;

import android.os.Handler;
import android.os.Message;

import com.wellebex.armo.sdk.common.busi.trade.TradePacket;
import com.wellebex.armo.sdk.interfaces.event.INetworkEvent;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.config.ParamConfig;
import com.wellebex.common.model.Session;
import com.wellebex.common.network.RequestAPI;

public class TradeConnectUtils {
    private static TradeConnectUtils instance;
    /**
     * In milliseconds, as passed to postDelayed; read from config when the singleton is first
     * built and shared with the handler.
     */
    private static long keepOnlineInterval;
    private static long keepOnlineTotalTime;
    private TradeConnectHandler handler;
    /**
     * Delay in ms before the first retry after one of the two retried error numbers.
     */
    private static long RETRY_DELAY = 10000;

    public static TradeConnectUtils getInstance() {
        if (null == instance) {
            instance = new TradeConnectUtils();
        }
        return instance;
    }

    private TradeConnectUtils() {
        ParamConfig paramConfig = HsConfiguration.getInstance().getParamConfig();
        keepOnlineInterval = paramConfig.getLong("trade_keeponline_timeinterval");
        keepOnlineTotalTime = paramConfig.getLong("trade_keeponline_totaltime");
        // The no-argument Handler constructor binds to the looper of the thread that first calls
        // getInstance, and that thread must have a looper.
        handler = new TradeConnectHandler();
    }

    public void startKeepOnline(){
        if (keepOnlineInterval > 0 && keepOnlineTotalTime > 0 && handler != null) {
            handler.start();
        }
    }

    static class TradeConnectHandler extends Handler {
        private int errorCount;
        private boolean keepingOnline;
        private Runnable retryTask = new Runnable() {

            @Override
            public void run() {
                // After the stop task has run, keepingOnline is false and a pending retry sends
                // nothing.
                if (keepingOnline) {
                    sendKeepAlive();
                }
            }
        };
        private Runnable keepAliveTask = new Runnable(){

            @Override
            public void run() {
                // Resets errorCount and stops further keep-alive requests.
                errorCount = 0;
                keepingOnline = false;
                removeCallbacks(retryTask);
            }
        };

        private TradeConnectHandler() {
            errorCount = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null
                    && msg.obj instanceof INetworkEvent) {
                INetworkEvent networkEvent = (INetworkEvent) msg.obj;
                // On failure, only errors -10300 and -10200 schedule another round: after 10 s
                // when errorCount was 0, otherwise after keepOnlineInterval. Any other error posts
                // nothing more, and errorCount grows in every failure case.
                if (networkEvent.getReturnCode() != 0) {
                    String errNo = networkEvent.getErrorNo();
                    if (String.valueOf(-10300).equals(errNo) || String.valueOf(-10200).equals(errNo)) {
                        if(errorCount == 0){
                            postDelayed(retryTask, RETRY_DELAY);
                        } else {
                            postDelayed(retryTask, keepOnlineInterval);
                        }
                    }
                    errorCount ++;
                } else {
                    errorCount = 0;
                    // Success resets the count and queues the next round. With one request per
                    // session, several replies can each post retryTask; sendKeepAlive removes the
                    // pending copies before it sends.
                    postDelayed(retryTask, keepOnlineInterval);
                }
            }
        }

        /**
         * 发送保活请求，并在keepOnlineTotalTime后执行keepAliveTask
         */
        public void start(){
            // Clears any earlier stop task and pending round, so a repeated start restarts the
            // full total time; an interval of 30000 and a total of 600000 give a round about every
            // 30 s for ten minutes.
            removeCallbacksAndMessages(null);
            keepingOnline = true;
            postDelayed(keepAliveTask, keepOnlineTotalTime);
            sendKeepAlive();
        }

        /**
         * keepAlive sendRequest
         */
        final void sendKeepAlive() {
            try {
                removeCallbacks(retryTask);
                for (Session session : HsConfiguration.getInstance().getSessionManager()
                        .getSessions()) {
                    // Null sessions are skipped. An exception from any request ends this round for
                    // the remaining sessions and is not rethrown.
                    if(session == null){
                        continue;
                    }
                    TradePacket tradePacket = new TradePacket(111, 65095);
                    tradePacket.setFieldValue("session_no", session.getSessionNo());
                    tradePacket.setFieldValue("fund_account", session.getFundAccount());
                    RequestAPI.sendRequest(tradePacket, this);
                }
            } catch (Exception e) {
            }
        }
    }
}
