package com.wellebex.lightview.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the performance monitor. Extra FPS_COMMAND: FPS_COMMAND_SHOW_OVERLAY starts sampling with
 * the overlay on the current activity, FPS_COMMAND_HIDE_OVERLAY stops it; stopping the service
 * stops it too.
 */
public class MonitorService extends Service {
    private MonitorController controller;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra("FPS_COMMAND");
        if ("FPS_COMMAND_SHOW_OVERLAY".equals(command)) {
            if (controller == null) controller = new MonitorController(this);
            controller.bindToCurrentActivity();
            controller.startMonitoring();
        } else if ("FPS_COMMAND_HIDE_OVERLAY".equals(command)) {
            stopMonitor();
        }
        return START_NOT_STICKY;
    }

    private void stopMonitor() {
        if (controller != null) {
            controller.stopMonitoring();
            controller.destroyMonitor();
        }
    }

    @Override
    public void onDestroy() {
        stopMonitor();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
