/*
 * Handles K-line type messages: the text of message.obj, which must be non-null, becomes a type
 * index. The index is stored under key_kline_type as a string before the view switches to that
 * type.
 */
package com.wellebex.quote.kline;

import android.os.Handler;
import android.os.Message;

import com.wellebex.common.config.HsConfiguration;

class KlineTypeHandler
        extends Handler {
    final KlineView klineView;

    KlineTypeHandler(KlineView klineView) {
        this.klineView = klineView;
    }

    @Override
    public void handleMessage(Message message) {
        String earningRateValue = message.obj.toString();
        int index = klineView.getKlineTypeIndex(earningRateValue);
        HsConfiguration.getInstance().getRuntimeConfig().setValue("key_kline_type", String.valueOf(index));
        klineView.switchKlineType(index);
        super.handleMessage(message);
    }
}
