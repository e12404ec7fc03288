/*
 * Reacts to a trade-fill broadcast in two separate steps. First it may show a fill notice, a popup
 * and/or a short ringtone, on the current screen. Then it checks whether the fill completes a
 * pending reverse-position request stored in the session; if so, it sends an opening order in the
 * opposite direction. Notices are deduplicated by entrust number through a static set shared by
 * every receiver instance, so each number is announced at most once while the class is loaded.
 * Pending requests live in the session's map keyed by entrust number, where partial fills
 * accumulate until the filled quantity equals the requested lots or the entry is more than ten
 * seconds old. Responses to the reverse order go to one static handler, which shows a confirmation
 * dialog or an error toast.
 */
package com.wellebex.business.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.wellebex.armo.sdk.common.busi.trade.futures.FutsEntrustConfirmPacket;
import com.wellebex.armo.sdk.interfaces.event.INetworkEvent;
import com.wellebex.business.R;
import com.wellebex.business.base.AbstractBaseActivity;
import com.wellebex.business.base.BaseView;
import com.wellebex.business.home.manager.UiManager;
import com.wellebex.business.hswidget.dialog.FutureTradeDialog;
import com.wellebex.business.utils.BaseModuleTools;
import com.wellebex.business.utils.MobclickAgentUtils;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.event.EventAction;
import com.wellebex.common.manager.HsActivityManager;
import com.wellebex.common.model.FutureFanShouMessage;
import com.wellebex.common.model.Session;
import com.wellebex.common.network.RequestAPI;
import com.wellebex.common.utils.Tool;
import com.wellebex.common.utils.UserLogUtils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.greenrobot.eventbus.EventBus;

public class LocalReceiverCJHB extends BroadcastReceiver {
    /**
     * Context of the latest broadcast; placeOppositeOrder uses it for the account-error dialog, so
     * onReceive must set it before that call.
     */
    Context context;
    /**
     * Read once when this receiver instance is created and empty when no session exists then; a
     * value of "1" makes placeOppositeOrder copy the seat number into the order.
     */
    private String seatFlag = HsConfiguration.getInstance().getSessionManager().getCurrentSession() == null ? "" : HsConfiguration.getInstance().getSessionManager().getCurrentSession().getSeatFlag();

    /**
     * Entrust numbers already announced; it is static and thread-safe, so repeated or concurrent
     * broadcasts for one number produce a single notice. Entries are only ever added.
     */
    private static CopyOnWriteArraySet<String> shownEntrustNos = new CopyOnWriteArraySet<String>();
    /**
     * Shared by every receiver instance and created lazily by the first broadcast, so responses
     * are delivered on the looper of the thread that first ran onReceive.
     */
    private static CjhbHandler cjhbHandler;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (cjhbHandler == null) {
            cjhbHandler = new CjhbHandler();
        }
        // Both steps run for every broadcast; an early return inside the notice step does not skip
        // the reverse-order check below.
        handleTradeSuccess(intent);
        // 反手开仓，有可能
        handleFillResult(intent);
    }

    /**
     * 交易界面下单成功后显示的主推成交回报消息栏
     *
     * @param intent
     */
    public void handleTradeSuccess(Intent intent) {
        // Either switch enables parsing; each one is checked again inside the UI runnables to
        // decide the popup and the sound separately.
        if (HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_popupwindow") || HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_notice")) {
            String code = intent.getStringExtra("code");
            String price = intent.getStringExtra("price");
            String amount = intent.getStringExtra("amount");
            String direction = intent.getStringExtra("direction");
            String entrustBs = intent.getStringExtra("entrust_bs");
            // Trimmed so that the dedup set and the description use the same key regardless of
            // surrounding spaces.
            String entrustNo = intent.getStringExtra("entrust_no").trim();
            /**增加开仓/平仓信息*/
            String dealDirection = buildDealDescription(entrustBs, direction);
            // The literal text "null" is treated as absent, just like a blank code.
            if (!Tool.isTrimEmpty(code) && !"null".equals(code)) {
                final Activity activity = HsActivityManager.getInstance().getCurrentActivity();
                // A null activity also fails instanceof and returns here, so the fallback branch
                // below is reached only when the current activity is finishing or destroyed.
                if (!(activity instanceof AbstractBaseActivity)) {
                    return;
                }
                if (shownEntrustNos.contains(entrustNo)) {
                    return;
                }
                // Recorded before the display checks, so a number counts as shown even if no
                // activity can display it.
                shownEntrustNos.add(entrustNo);
                int market = Tool.getMarketType(code);
                // Price is formatted with the contract's market type and amount with type 0; the
                // open/close text sits directly before the amount and 手.
                final String description = "成交(" + Tool.getCodeDisplayName(code) + "," + Tool.formatValue(market, price) + "," + dealDirection + Tool.formatValue(0, amount) + "手,委托号" + entrustNo + ")";
                if (activity != null && (!activity.isFinishing())
                        && !Tool.isActivityDestroyed(activity)) {
                    // The popup and player are built on the activity's UI thread; if onReceive is
                    // already on that thread the runnable runs at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_popupwindow")) {
                                ((AbstractBaseActivity) activity).showFutureTradeBackPopupWIndow(description);
                            }
                            if (HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_notice")) {
                                try {
                                    // A new player is made for each notice and played on the ring
                                    // stream; the timer stops and releases it two seconds later.
                                    // Any setup failure is caught and only printed, so the popup
                                    // still stays.
                                    final MediaPlayer mMediaPlayer = new MediaPlayer();
                                    mMediaPlayer.setDataSource(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.music));
                                    // 每次播放之前都去初始化
                                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                    mMediaPlayer.prepare();
                                    mMediaPlayer.start();
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            mMediaPlayer.stop();
                                            mMediaPlayer.release();
                                        }
                                    };
                                    // The Timer runs the stop task on its own background thread,
                                    // not the UI thread.
                                    Timer timer = new Timer();
                                    timer.schedule(task, 2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // The top activity is used instead, with a popup helper that does not need an
                    // AbstractBaseActivity.
                    final Activity fallbackActivity = Tool.getTopActivity();
                    if (fallbackActivity != null && (!fallbackActivity.isFinishing())) {
                        fallbackActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_popupwindow")) {
                                    BaseModuleTools.showTradeBackPopupWindow(fallbackActivity, description);
                                }
                                if (HsConfiguration.getInstance().getParamConfig().isEnabled("trade_success_notice")) {
                                    try {
                                        final MediaPlayer mMediaPlayer = new MediaPlayer();
                                        mMediaPlayer.setDataSource(fallbackActivity, Uri.parse("android.resource://" + fallbackActivity.getPackageName() + "/" + R.raw.music));
                                        // 每次播放之前都去初始化
                                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                        mMediaPlayer.prepare();
                                        mMediaPlayer.start();
                                        TimerTask task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                mMediaPlayer.stop();
                                                mMediaPlayer.release();
                                            }
                                        };
                                        Timer timer = new Timer();
                                        timer.schedule(task, 2000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Side "1" is buy and any other non-empty value is sell; direction 1 open, 2 close, 3
     * delivery, 4 close-today, anything else adds nothing. Empty inputs add nothing, and both
     * parts are joined.
     */
    public String buildDealDescription(String entrustBs, String direction) {
        String bs = !Tool.isEmpty((CharSequence) entrustBs) ? ("1".equals(entrustBs) ? "买" : "卖") : "";
        String od = !Tool.isEmpty((CharSequence) direction) ? ("1".equals(direction) ? "开" : ("2".equals(direction) ? "平" : ("3".equals(direction) ? "交割" : ("4".equals(direction) ? "平今" : "")))) : "";
        return bs + od;
    }

    /**
     * 反手开仓
     *
     * @param intent
     */
    public void handleFillResult(Intent intent) {
        // Without a session, or with no pending reverse requests, nothing can match this fill.
        Session session = HsConfiguration.getInstance().getSessionManager().getCurrentSession();
        if (session == null) {
            return;
        }
        Map<String, FutureFanShouMessage> map = session.getFanShouMessageMap();
        if (map == null || map.size() == 0) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        String entrustNo = intent.getStringExtra("entrust_no").trim();
        if (map.get(entrustNo.trim()) == null) {
            return;
        }
        //将之前设置的反手委托时间记录 与当前时间对比，超时
        if ((currentTimeMillis - 10000) > map.get(entrustNo.trim()).getTime()) {
            map.remove(entrustNo.trim());
            // The timeout message and log appear only when the user switch is on; otherwise the
            // entry is removed silently.
            if (HsConfiguration.getInstance().getUserConfig().isSwitchOn("trade_fanshow_notify")) {
                try {
                    Tool.showAlertDialog(HsActivityManager.getInstance().getCurrentActivity(), "平仓委托已发送，现超时未成交。如需继续反手，请手动进行反向开仓");
                } catch (Exception e) {
                    // Used when showing the dialog throws.
                    Tool.showToast("平仓委托已发送，现超时未成交。如需继续反手，请手动进行反向开仓");
                }
                UserLogUtils.getInstance().addLog("反手开仓失败");
            }
        } else {
            BaseView view = UiManager.getInstance().getCurrentView();
            // The fill amount is parsed as a double and truncated, so "2.0" counts as 2 lots.
            int sussess_amount = (int) Double.parseDouble(intent.getStringExtra("amount"));
            int hand = map.get(entrustNo).getAmount();
            // A fill equal to the requested lots completes the close at once and places the
            // reverse order.
            if (sussess_amount == hand) {
                placeOppositeOrder(map.get(entrustNo));
                map.remove(entrustNo);
                map.remove(entrustNo);
                // The trade view is told to drop its message for this entrust number only when it
                // is the current view, recognised by its toString.
                if (view != null && view.toString().contains("FutureTradeView")) {
                    EventAction event = new EventAction("remove_tradeview_message");
                    event.setData((Object) entrustNo);
                    EventBus.getDefault().post(event);
                }
            } else if (sussess_amount < hand) {
                int va = sussess_amount + map.get(entrustNo).getSussess_amount();
                if (va == hand) {
                    placeOppositeOrder(map.get(entrustNo));
                    map.remove(entrustNo);
                    map.remove(entrustNo);
                    if (view != null && view.toString().contains("FutureTradeView")) {
                        EventAction event = new EventAction("remove_tradeview_message");
                        event.setData((Object) entrustNo);
                        EventBus.getDefault().post(event);
                    }
                } else {
                    map.get(entrustNo).setSussess_amount(va);
                }
            } else {
                // A fill larger than the request discards the entry without placing an order.
                map.remove(entrustNo);
            }
        }
    }

    /**
     * Builds an opening order on the opposite side for the same contract, lot count and stored
     * opening price, and sends it with the shared handler, so the reply arrives in CjhbHandler.
     */
    public void placeOppositeOrder(FutureFanShouMessage msg) {
        if (msg == null) {
            return;
        }
        // Side "1" becomes "2"; any other value becomes "1".
        String s = "1".equals(msg.getEntrust_bs()) ? "2" : "1";
        FutsEntrustConfirmPacket packet = new FutsEntrustConfirmPacket();
        packet.setFieldValue("opposite_flag", "1");
        packet.setContractCode(msg.getContract_code());
        packet.setEntrustBs(s);//与之前的方向反转，买->卖/卖->买
        packet.setFuturesDirection("1");//1，开
        packet.setHedgeType("0");
        packet.setEntrustAmount("" + msg.getAmount());
        packet.setEntrustPrice(msg.getKaicang_price());
        // Optional fields are copied only when the stored message holds non-blank values.
        if (!Tool.isTrimEmpty(msg.getEntrust_prop())) {
            packet.setFieldValue("entrust_prop", msg.getEntrust_prop());
        }
        if (!Tool.isTrimEmpty(msg.getTime_condition())) {
            packet.setFieldValue("time_condition", msg.getTime_condition());
        }
        packet.setExchangeType(msg.getCurFExchType());
        // seatFlag was captured when this receiver was created, not at send time.
        if ("1".equals(seatFlag)) {
            packet.setSeatNo(msg.getSeat_no());
        }
        // Accounts are looked up by the message's exchange type and the first one is used; a
        // missing list shows an error dialog and sends nothing.
        List<String> accountList = HsConfiguration.getInstance().getSessionManager().getCurrentSession().getFuturesAccountMap().get(msg.getCurFExchType());
        if (accountList == null) {
            FutureTradeDialog.getInstance().create(context, 0, "获取账户信息失败!");
            FutureTradeDialog.getInstance().show();
            return;
        }
        packet.setFuturesAccount(accountList.get(0));
        RequestAPI.sendRequest(packet, cjhbHandler);
    }

    /**
     * Static, so it holds no reference to a receiver and can outlive the broadcast that sent the
     * order.
     */
    private static class CjhbHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof INetworkEvent) {
                INetworkEvent event = (INetworkEvent) msg.obj;
                // A nonzero error number or return code produces a toast, and the switch below is
                // skipped.
                if (!event.getErrorNo().equals("0") || event.getReturnCode() != 0) {
                    Tool.showToast("反手开仓失败:" + event.getErrorInfo());
                    return;
                }
                // Successful responses with any other function id are ignored.
                switch (event.getFunctionId()) {
                    case 1004:
                        // 开仓委托响应
                        FutsEntrustConfirmPacket packet = new FutsEntrustConfirmPacket(event.getMessageBody());
                        String entrustNo = packet.getEntrustNo();
                        String message;
                        // The dialog shows the entrust number only when the response carries a
                        // non-blank one.
                        if (entrustNo != null && entrustNo.trim().length() > 0) {
                            message = "委托成功\n委托编号：" + entrustNo;
                        } else {
                            message = "委托成功";
                        }
                        // Subscribers are notified of the completed reverse order before the
                        // dialog appears.
                        EventBus.getDefault().post(new EventAction("event_cjhb_receiver"));

                        // The dialog and the analytics event use the current activity, not the
                        // broadcast context.
                        FutureTradeDialog.getInstance().create(HsActivityManager.getInstance().getCurrentActivity(), 8, message);
                        FutureTradeDialog.getInstance().show();
                        MobclickAgentUtils.onEvent(HsActivityManager.getInstance().getCurrentActivity(), "trade_ID");
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
