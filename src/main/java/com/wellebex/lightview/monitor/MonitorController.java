/*
 * Samples frame rate, CPU usage and PSS memory about once a second on a background thread and
 * passes them to MonitorManager on the handler's thread. startMonitoring resets and resumes the
 * FpsDebugFrameCallback and starts a new FPSMonitorRunnable; each loop reads the FPS figures built
 * up since the last reset, takes CPU and memory readings, posts a message and resets the frame
 * counters. stopMonitoring sets the shared static stop flag and pauses frame counting. Replacing
 * monitorThread also ends any older loop, because each loop runs only while it is the current
 * thread.
 */
package com.wellebex.lightview.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.lightview.apppreview.AppPreviewManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorController {
    private final Context context;

    public MonitorController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The frame callback is posted through the shared ChoreographerCompat instance, which is
        // also what startMonitoring removes it from.
        fpsCallback = new FpsDebugFrameCallback(ChoreographerCompat.getInstance(), context);
        this.activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    private final WindowManager windowManager;
    private final FpsDebugFrameCallback fpsCallback;
    private ActivityManager activityManager;

    public void bindToCurrentActivity() {
        // Attaches the monitor display to whatever activity HybridCore reports as current.
        MonitorManager.getInstance().attach(HybridCore.getInstance().getCurrentActivity());
    }

    public void startMonitoring() {
        // stop is cleared before the new thread starts, so its first loop check passes.
        stop = false;
        // A frame callback still queued from an earlier run is dropped, so only one chain counts.
        ChoreographerCompat.getInstance().removeFrameCallback(fpsCallback);
        fpsCallback.reset();
        fpsCallback.resume();
        // Assigning a new thread makes any earlier runnable's loop condition false on its next
        // check, and only the thread stored here closes the stat files.
        monitorThread = new Thread(new FPSMonitorRunnable());
        monitorThread.start();
    }

    public void stopMonitoring() {
        // The loop sees the flag on its next check, which can come up to about a second later
        // because of the sleep.
        stop = true;
        fpsCallback.pause();
    }

    public void destroyMonitor() {
        // Clears the preview flag before the monitor is detached.
        AppPreviewManager.previewing = false;
        MonitorManager.getInstance().detach();
    }

    /**
     * Static, so the flag is shared by every MonitorController and its threads; volatile makes a
     * change visible to the sampling loop.
     */
    private static volatile boolean stop = true;
    private volatile Thread monitorThread;
    private static int lastFrameIndex;
    private static double lastCpuPercent;
    private static int lastPssKb;
    private RandomAccessFile systemStatFile;
    private RandomAccessFile processStatFile;
    /**
     * Null until the first /proc sample, which only stores the baseline tick counts.
     */
    private Long cpuTotalTicks;
    private Long cpuProcessTicks;

    private void closeStatFiles() {
        try {
            if (systemStatFile != null) {
                systemStatFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (processStatFile != null) {
                processStatFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        systemStatFile = null;
        processStatFile = null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, so
     * update runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // what == 1 is the only message type the sampling loop sends; missing keys read as 0,
            // or NaN for fps.
            if (msg.what == 1) {
                JSONObject obj = (JSONObject) msg.obj;
                int cpu = obj.optInt("cpu");
                int pss = obj.optInt("pss");
                double fps = obj.optDouble("fps");
                MonitorManager.getInstance().update(fps, cpu, pss);
            }
        }
    };


    private class FPSMonitorRunnable implements Runnable {

        private int droppedFrames = 0;
        private int jankTotal = 0;

        @Override
        public void run() {
            while (!stop && monitorThread == Thread.currentThread()) {
                long st1 = System.currentTimeMillis();
                // Adds the estimated frames minus the frames received since the last reset, as a
                // count of dropped frames.
                droppedFrames += fpsCallback.getEstimatedFrameCount() - fpsCallback.getFrameCount();
                jankTotal += fpsCallback.getJankCount();

                // Because the callback is reset after every sample, this covers only the frames
                // since the previous loop.
                double fps = fpsCallback.getActualFps();
                long st2 = System.currentTimeMillis();
                Log.d("FpsView", "get fps:" + (st2 - st1) + "ms");

                double cpu = 0;
                // On SDK levels above 24 CPU comes from the top command; at 24 and below it comes
                // from /proc.
                if (Build.VERSION.SDK_INT > 24) {
                    cpu = getCpuUsageFromTop();
                } else {
                    cpu = getCpuUsageFromProc();
                }
                long st3 = System.currentTimeMillis();
                Log.d("FpsView", "get cpu:" + (st3 - st2) + "ms");

                double pss = getPssMemory();
                long st4 = System.currentTimeMillis();
                Log.d("FpsView", "get pss:" + (st4 - st3) + "ms");

                JSONObject message = new JSONObject();
                try {
                    message.put("cpu", ((int) cpu));
                    message.put("fps", fps);
                    message.put("pss", (int) pss);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.what = 1;
                msg.obj = message;
                handler.sendMessage(msg);

                // Starts a new window for the next sample while the frame chain keeps running,
                // since reset does not pause.
                fpsCallback.reset();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // An older thread that was replaced skips closing, so it cannot close files the newer
            // thread is reading.
            if (monitorThread == Thread.currentThread()) {
                closeStatFiles();
            }
        }


        /**
         * 使用proc获取cpu
         * cpu使用率 = (进程的cpu时间片1-进程的cpu时间片2) /(总的cpu时间片1-总的cpu时间片2）
         */
        private double getCpuUsageFromProc() {
            double cpuPercent = 0;
            try {
                // The stat files are opened once and rewound on later calls, so each call rereads
                // current values.
                if (systemStatFile != null && processStatFile != null) {
                    systemStatFile.seek(0l);
                    processStatFile.seek(0l);
                } else {
                    systemStatFile = new RandomAccessFile("/proc/stat", "r");
                    processStatFile = new RandomAccessFile("/proc/" + android.os.Process
                            .myPid() + "/stat", "r");
                }
                String cpuRate = systemStatFile.readLine();
                String pidTime = processStatFile.readLine();
                // The first /proc/stat line begins "cpu" followed by two spaces, so index 1 is
                // empty and indexes 2 to 8 are user, nice, system, idle, iowait, irq and softirq.
                String[] temp = cpuRate.split(" ");
                String[] pids = pidTime.split(" ");
                long totalTime = Long.parseLong(temp[2]) + Long.parseLong(temp[3]) + Long.parseLong
                        (temp[4]) + Long.parseLong(temp[5])
                        + Long.parseLong(temp[6]) + Long.parseLong(temp[7]) + Long.parseLong(temp[8]);
                // Indexes 13 and 14 are utime and stime, the 14th and 15th fields of
                // /proc/<pid>/stat.
                long processTime = Long.parseLong(pids[13])
                        + Long.parseLong(pids[14]);

                // The first sample only records the baseline
                if (cpuTotalTicks == null && cpuProcessTicks == null) {
                    cpuTotalTicks = totalTime;
                    cpuProcessTicks = processTime;
                    return 0;
                }

                // Example: the process gains 5 ticks while the total gains 200, giving 100 * 5 /
                // 200 = 2.5.
                cpuPercent = 100 * (((processTime - cpuProcessTicks) * 1.0) / (totalTime - cpuTotalTicks));

                try {
                    cpuTotalTicks = totalTime;
                    cpuProcessTicks = processTime;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Any read or parse failure is logged, and the method returns whatever cpuPercent
                // held, 0 unless it was already computed.
                e.printStackTrace();
            }
            return cpuPercent;
        }

        /**
         * 获取pss大小（MB）
         */
        private double getPssMemory() {
            double pssaveStr = 0;
            try {
                Debug.MemoryInfo memInfo[] = activityManager.getProcessMemoryInfo(new int[]{android.os.Process
                        .myPid()});
                if (memInfo.length > 0) {
                    // getTotalPss is in kilobytes; a negative value yields 0.
                    int pssave = memInfo[0].getTotalPss();
                    if (pssave < 0) {
                        return pssaveStr;
                    }

                    // Kilobytes to megabytes. Example: 153600 KB gives 150.0, which the loop
                    // truncates to an int.
                    pssaveStr = (double) pssave / (double) (1024 );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return pssaveStr;
        }

        private double getCpuUsageFromTop() {
            String result = new String();
            StringBuffer sb = new StringBuffer();
            double cpuused = 0.0d;
            double cc = 0.0d;
            double usage = 0.0d;
            Process ps = null;
            try {
                // Runs top once in batch mode, limited to 20 processes, through a shell.
                String shell = "top -n 1 -b -m 20";
                ps = Runtime.getRuntime().exec(new String[]{"sh", "-c", shell});
                BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()), 80 * 1024);
                int startmark = 0;
                while ((result = br.readLine()) != null) {
                    sb.append(result);
                    result = result.trim();
                    Log.d("cpu", "line:" + result);
                    // The summary line's first token, with %cpu removed, is the total CPU
                    // capacity; for example 800%cpu gives 800.
                    if (result.contains("%cpu")) {
                        cc = Long.parseLong(result.split(" ")[0].replace("%cpu", "").trim());
                        Log.d("cpu", "cpu:" + cpuused);
                        continue;
                    } else if (startmark != 0) {
                        String[] steps = result.split("\\s+");
                        // Rows with fewer than nine columns are skipped; column index 8 is read as
                        // the process's %CPU.
                        if (steps.length <= 8) {
                            continue;
                        }
                        cpuused += Double.parseDouble(steps[8]);
                        Log.d("cpu", "cpu:" + steps[8] + " res: " + steps[5]);
                    }
                    // Process rows follow the header line
                    if (result.contains("[%CPU]")) {
                        startmark = 1;
                    }

                }
                // Turns the summed process percentages into a share of total capacity. Example:
                // rows summing to 40 with a capacity of 800 give 5.0.
                usage = cpuused / cc * 100;
                Log.d("cpu", "cpuall:" + sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The top process is destroyed whether parsing worked or failed.
                if (ps != null) {
                    ps.destroy();
                }
            }
            return usage;
        }

    }

}
