/*
 * Measures frame rate by reposting itself through ChoreographerCompat on every frame and counting
 * callbacks against the elapsed time between the first and the latest frame timestamp. resume
 * starts the chain, pause makes the next callback return without reposting, and reset zeroes the
 * counters and timestamps without pausing, so the measurement window restarts at the next frame.
 * startRecording also keeps a snapshot per frame, keyed by wall-clock time, which getFpsInfo looks
 * up.
 */
package com.wellebex.lightview.monitor;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.TreeMap;

/**
 * A simple {@link ChoreographerCompat.FrameCallback} subclass with the ability to calculate FPS (frame rate) using
 * {@code Choreographer}. Can be used to debug frame rate changes of recently interacted with views or screens.
 * Compares the frames actually received with the frames expected for the elapsed time to detect frame drops.
 */
public class FpsDebugFrameCallback extends ChoreographerCompat.FrameCallback {

    /**
     * About 59 frames per second; used to turn elapsed milliseconds into an estimated frame count.
     */
    private static final double FRAME_INTERVAL_MS = 16.9;
    private final Context context;

    private final ChoreographerCompat choreographer;

    /**
     * -1 means no frame has arrived since construction or the last reset; both timestamps are -1
     * until then.
     */
    private long startTimeNs = -1;
    private long lastTimeNs = -1;
    private int frameCount = 0;
    private boolean paused = false;
    /**
     * Number of callbacks after which four or more estimated frames had passed since the previous one.
     */
    private int jankCount = 0;
    /**
     * Number of frame callbacks received.
     */
    private int expectedFrameCount = 0;
    private boolean recording = false;
    private @Nullable TreeMap<Long, FpsInfo> fpsHistory;
    /**
     * The estimated frame count at the previous callback, used to size the gap since that frame.
     */
    private int lastExpectedFrameCount = 0;


    public FpsDebugFrameCallback(ChoreographerCompat choreographer, Context context) {
        this.choreographer = choreographer;
        this.context = context;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (paused) {
            return;
        }

        // The first frame after a reset becomes the start of the measurement window.
        if (startTimeNs == -1) {
            startTimeNs = frameTimeNanos;
        }

        long lastFrameTimeNs = lastTimeNs;
        lastTimeNs = frameTimeNanos;
        expectedFrameCount++;
        frameCount++;

        int estimatedFrameCount = getEstimatedFrameCount();
        // Counts a jank when at least four frames are estimated to have been skipped since the
        // last callback. Example: previous estimate 10, elapsed 250 ms gives (int)(250/16.9 + 1) =
        // 15, and 15 - 10 - 1 = 4, so one jank is added.
        if (estimatedFrameCount - lastExpectedFrameCount - 1 >= 4) {
            jankCount += 1;
        }

        if (recording) {
            Assertions.assertNotNull(fpsHistory);
            FpsInfo fpsInfo = new FpsInfo(
                    getFrameCount(),
                    getExpectedFrameCount(),
                    estimatedFrameCount,
                    jankCount,
                    getActualFps(),
                    getExpectedFps(),
                    getElapsedMillis()
            );
            // Keyed by wall-clock time so getFpsInfo can use floorEntry to find the latest
            // snapshot at or before a given moment; two frames in the same millisecond keep only
            // the later one.
            fpsHistory.put(System.currentTimeMillis(), fpsInfo);
        }

        lastExpectedFrameCount = estimatedFrameCount;

        // Reposting keeps the chain going; a paused callback returns above this line, which ends
        // the chain.
        choreographer.postFrameCallback(this);
    }

    public void resume() {
        paused = false;
        // Posts without removing a pending post, so a caller that may already have one queued
        // should remove it first to keep a single chain.
        choreographer.postFrameCallback(this);
    }

    public void startRecording() {
        this.fpsHistory = new TreeMap<>();
        this.recording = true;
        resume();
    }

    public void pause() {
        paused = true;
    }

    public double getActualFps() {
        // Returns 0 until two distinct frame times exist, which avoids a division by zero.
        if (lastTimeNs == startTimeNs) {
            return 0;
        }
        return getFrameCount() * 1e9 / (lastTimeNs - startTimeNs);
    }

    public double getExpectedFps() {
        if (lastTimeNs == startTimeNs) {
            return 0;
        }
        return getExpectedFrameCount() * 1E9 / (lastTimeNs - startTimeNs);
    }

    public int getFrameCount() {
        // The first callback only opens the window, so the count is of intervals. Example: 61
        // callbacks spread over exactly one second give 60 frames and 60.0 fps.
        return frameCount - 1;
    }

    public int getExpectedFrameCount() {
        return expectedFrameCount - 1;
    }

    public int getEstimatedFrameCount() {
        // The +1 counts the opening frame. Example: 100 ms elapsed gives (int)(5.92 + 1) = 6.
        return (int) (getElapsedMillis() / FRAME_INTERVAL_MS + 1);
    }

    public int getJankCount() {
        return jankCount;
    }

    public int getElapsedMillis() {
        // Nanoseconds are turned into milliseconds through doubles and then truncated; right after
        // a reset both timestamps are -1, so the result is 0.
        return (int) (((double) lastTimeNs - (double) startTimeNs) / 1000000);
    }

    @Nullable
    public FpsInfo getFpsInfo(long atTimeMillis) {
        // Throws AssertionError when startRecording was never called or reset has since cleared
        // the history.
        Assertions.assertNotNullWithMessage(fpsHistory, "FPS was not recorded at each frame!");
        Map.Entry<Long, FpsInfo> entry = fpsHistory.floorEntry(atTimeMillis);
        if (entry == null) {
            return null;
        }
        return entry.getValue();
    }

    /**
     * paused and lastExpectedFrameCount are left as they are, so a running chain keeps going and
     * starts a fresh window at its next frame.
     */
    public void reset() {
        startTimeNs = -1;
        lastTimeNs = -1;
        frameCount = 0;
        jankCount = 0;
        expectedFrameCount = 0;
        recording = false;
        fpsHistory = null;
    }

    /**
     * A fixed snapshot of the counters at one frame, stored in the recording history.
     */
    public static class FpsInfo {
        public final int frameCount;
        public final int expectedFrameCount;
        public final int estimatedFrameCount;
        public final int jankCount;
        public final double actualFps;
        public final double expectedFps;
        public final int elapsedMillis;

        public FpsInfo(int frameCount, int expectedFrameCount, int estimatedFrameCount, int jankCount,
                       double actualFps, double expectedFps, int elapsedMillis) {
            this.frameCount = frameCount;
            this.expectedFrameCount = expectedFrameCount;
            this.estimatedFrameCount = estimatedFrameCount;
            this.jankCount = jankCount;
            this.actualFps = actualFps;
            this.expectedFps = expectedFps;
            this.elapsedMillis = elapsedMillis;
        }
    }
}
