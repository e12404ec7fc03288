package com.wellebex.common.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Answers of RequestAPI on the main thread: a message whose obj is a Throwable is an error. */
public abstract class HsHandler extends Handler {
    public HsHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof Throwable) onHsError(msg);
        else onHsMessage(msg);
    }

    public abstract void onHsMessage(Message msg);

    public abstract void onHsError(Message msg);
}
