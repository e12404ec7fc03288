/*
 * While an observer is registered by startListen, each change to the external images table makes
 * checkLatest query the newest image's file path by date added. A path containing "screenshot" in
 * any case, and differing from the last reported one, goes to the listener. stopListen unregisters
 * and clears the observer, and calling startListen twice keeps a single observer.
 */
package com.wellebex.gmubase.utils;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the media store while listening: an image added whose path names a screenshot is reported
 * with its path.
 */
public class ScreenShotListenManager {
    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private final Activity activity;
    private OnScreenShotListener listener;
    private ContentObserver observer;
    private String lastPath;

    private ScreenShotListenManager(Activity activity) {
        this.activity = activity;
    }

    public static ScreenShotListenManager newInstance(Activity activity) {
        return new ScreenShotListenManager(activity);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        if (observer != null) return;
        // The main-looper handler makes onChange, and so the query and the listener call, run on
        // the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkLatest();
            }
        };
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        if (observer != null) activity.getContentResolver().unregisterContentObserver(observer);
        observer = null;
    }

    private void checkLatest() {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            // A null cursor or an empty table reports nothing.
            if (cursor == null || !cursor.moveToFirst()) return;
            String path = cursor.getString(0);
            // lastPath keeps repeated notifications for the same newest file from reporting it
            // more than once in a row.
            if (path != null && path.toLowerCase().contains("screenshot") && !path.equals(lastPath)) {
                lastPath = path;
                if (listener != null) listener.onShot(path);
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so the observer stays registered.
            LogUtils.e("ScreenShotListenManager", "query: " + e);
        }
    }
}
