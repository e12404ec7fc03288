/*
 * Wraps one receiver so that it gets local broadcasts with the OFFLINE_PACK_UPDATE action within
 * this app: register attaches it and unregister detaches it.
 */
package com.wellebex.jsnative;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 离线包更新广播接收管理
 *
 */
public class OfflineUpadteBroadcastManager {
    private Context context;
    private BroadcastReceiver receiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only stores the context and receiver; nothing is registered until register is called.
     */
    OfflineUpadteBroadcastManager(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    /**
     * 注册接收离线包广播
     */
    public void register() {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("OFFLINE_PACK_UPDATE");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * 注销广播接收器
     */
    public void unregister() {
        // The manager stays null until register has run, so calling unregister first does nothing.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
    }
}
