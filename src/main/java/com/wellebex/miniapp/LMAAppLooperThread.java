/*
 * Background thread that runs an Android Looper and exposes a handler that other code posts tasks
 * to. start waits up to 100 ms for run to create that handler. getHandler then polls every 20 ms
 * until the handler exists, so callers never get null. The loop is restarted after any
 * RuntimeException thrown by a task, and the thread ends only when the looper quits normally.
 */
package com.wellebex.miniapp;

import android.os.Looper;
import android.util.Log;

import com.wellebex.gmubase.utils.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LMAAppLooperThread extends Thread {
    private static final String TAG = "LMAV8Bridge";
    /**
     * volatile so that getHandler, polling on another thread, sees the assignment made in run.
     */
    volatile LMAV8Bridge.LMAAppLooperHandler handler;
    /**
     * Created in start before the thread runs, and counted down by run once the handler exists.
     */
    volatile CountDownLatch startLatch;

    public LMAV8Bridge.LMAAppLooperHandler getHandler() {
        // There is no timeout, so this returns only after run has assigned the handler. An
        // interrupt is logged and polling continues.
        while (handler == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "wait for handler error context", e);
            }
        }
        return handler;
    }

    Looper getLooper() {
        return Looper.myLooper();
    }

    @Override
    public synchronized void start() {
        // The latch must exist before super.start, because run counts it down as soon as it runs.
        startLatch = new CountDownLatch(1);
        super.start();
        try {
            // Returns when run counts down or after 100 ms, whichever comes first. An early return
            // can leave handler null, which getHandler's polling covers.
            startLatch.await(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "error creating thread", e);
        }
    }

    @Override
    public void run() {
        try {
            // Looper.prepare must come before the handler is created so the handler binds to this
            // thread's looper.
            Looper.prepare();
            handler = new LMAV8Bridge.LMAAppLooperHandler();
            startLatch.countDown();
            while (true) {
                try {
                    // loop blocks while processing messages and returns only when the looper
                    // quits, and only that path reaches the break.
                    Looper.loop();
                    break;
                } catch (RuntimeException e) {
                    // A failing task is logged and the looper goes on with the next message.
                    LogUtils.e(TAG, "exception in miniapp native context " + e.getMessage(), e);
                }
            }
            Log.v(TAG, "looper quit and thread quit");
        } catch (Exception e) {
            LogUtils.e(TAG, "exception in miniapp native context " + e.getMessage(), e);
        }
    }

}
