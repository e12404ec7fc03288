/*
 * Gives frame callbacks a single API whatever the API level. From API 16 on, posts go to the
 * platform Choreographer; below it, they go to a Handler on the main looper, and the callback gets
 * System.nanoTime() instead of a vsync time. One shared instance picks its path once from the SDK
 * level, and each subclass of FrameCallback keeps cached adapter objects, so posting and removing
 * the same callback always refer to the same underlying object.
 */
package com.wellebex.lightview.monitor;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Choreographer;

/** Wraps Choreographer, falling back to a main-thread Handler below API 16. */
public class ChoreographerCompat {

  /**
   * Caches its Choreographer callback and its Runnable after first use, so removeFrameCallback
   * gets the same object that was posted and can find it in the queue.
   */
  public abstract static class FrameCallback {

    private @Nullable Choreographer.FrameCallback nativeCallback;
    private @Nullable Runnable runnable;

    @TargetApi(16)
    Choreographer.FrameCallback getNativeCallback() {
      if (nativeCallback == null) {
        nativeCallback = new Choreographer.FrameCallback() {
          @Override
          public void doFrame(long frameTimeNanos) {
            FrameCallback.this.doFrame(frameTimeNanos);
          }
        };
      }
      return nativeCallback;
    }

    Runnable getRunnable() {
      if (runnable == null) {
        runnable = new Runnable() {
          @Override
          public void run() {
            // The fallback has no vsync timestamp, so the current monotonic time is passed as the
            // frame time.
            FrameCallback.this.doFrame(System.nanoTime());
          }
        };
      }
      return runnable;
    }

    public abstract void doFrame(long frameTimeNanos);
  }

  private static final boolean SUPPORTS_FRAME_CALLBACK = Build.VERSION.SDK_INT >= 16;
  // Approximate duration of one frame at 60fps, in milliseconds.
  private static final long FRAME_DELAY_MS = 17;

  /**
   * Created when the class loads; Choreographer.getInstance() returns the Choreographer of the
   * calling thread and needs a Looper there, so the class must first be used on a looper thread.
   */
  private static final ChoreographerCompat INSTANCE
      = new ChoreographerCompat();

  private @Nullable Choreographer choreographer;
  private @Nullable Handler handler;

  public static ChoreographerCompat getInstance() {
    return INSTANCE;
  }

  /**
   * Only one of choreographer and handler is set; every public method branches on the same
   * SUPPORTS_FRAME_CALLBACK flag, so it only ever uses the field that was set.
   */
  private ChoreographerCompat() {
    if (SUPPORTS_FRAME_CALLBACK) {
      this.choreographer = getChoreographer();
    } else {
      this.handler = new Handler(Looper.getMainLooper());
    }
  }

  public void postFrameCallback(FrameCallback callback) {
    if (SUPPORTS_FRAME_CALLBACK) {
      nativePostFrameCallback(callback.getNativeCallback());
    } else {
      handler.postDelayed(callback.getRunnable(), 0);
    }
  }

  public void postFrameCallbackDelayed(FrameCallback callback, long delayMillis) {
    if (SUPPORTS_FRAME_CALLBACK) {
      nativePostFrameCallbackDelayed(callback.getNativeCallback(), delayMillis);
    } else {
      // The fallback adds one frame's time to the delay. Example: a request of 100 ms is posted at
      // 117 ms.
      handler.postDelayed(callback.getRunnable(), delayMillis + FRAME_DELAY_MS);
    }
  }

  public void removeFrameCallback(FrameCallback callback) {
    if (SUPPORTS_FRAME_CALLBACK) {
      nativeRemoveFrameCallback(callback.getNativeCallback());
    } else {
      handler.removeCallbacks(callback.getRunnable());
    }
  }

  /**
   * Platform Choreographer calls are kept in these API 16 helpers and are reached only when
   * SUPPORTS_FRAME_CALLBACK is true.
   */
  @TargetApi(16)
  private Choreographer getChoreographer() {
    return Choreographer.getInstance();
  }

  @TargetApi(16)
  private void nativePostFrameCallback(Choreographer.FrameCallback callback) {
    choreographer.postFrameCallback(callback);
  }

  @TargetApi(16)
  private void nativePostFrameCallbackDelayed(Choreographer.FrameCallback callback, long delayMillis) {
    choreographer.postFrameCallbackDelayed(callback, delayMillis);
  }

  @TargetApi(16)
  private void nativeRemoveFrameCallback(Choreographer.FrameCallback callback) {
    choreographer.removeFrameCallback(callback);
  }
}
