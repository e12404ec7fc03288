/*
 * A process-wide singleton holds at most one overlay view at a time. attach removes any earlier
 * overlay and adds a fresh one to the activity's decor view in the top end corner. update writes
 * each sample to that overlay when one is attached and, independently, saves it under the preview
 * id read from the component-global config.
 */
package com.wellebex.lightview.monitor;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wellebex.gmubase.Interface.ILightStorageManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.light.lightIn.apppreview.R;

import java.util.Locale;

/**
 * The performance monitor's overlay (fps, cpu, pss over the current activity); each sample is
 * also kept in the local store under the running preview's id.
 */
public class MonitorManager {
    private static MonitorManager sInstance;
    private View overlay;
    private TextView fpsText;

    public static synchronized MonitorManager getInstance() {
        if (sInstance == null) sInstance = new MonitorManager();
        return sInstance;
    }

    public void attach(Activity activity) {
        // Detaching first keeps a single overlay on screen when attach is called for a new
        // activity; a null activity leaves none attached.
        detach();
        if (activity == null) return;
        overlay = View.inflate(activity, R.layout.monitor_view, null);
        fpsText = (TextView) overlay.findViewById(R.id.fps_text);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void detach() {
        if (overlay != null && overlay.getParent() != null) ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        fpsText = null;
    }

    public boolean isOverlayHidden() {
        return overlay == null;
    }

    public void update(double fps, int cpu, int pss) {
        // Locale.US keeps the decimal point a dot; for example fps 59.94, cpu 12 and pss 85 show
        // as "FPS 59.9", "CPU 12%" and "PSS 85MB" on three lines.
        if (fpsText != null) fpsText.setText(String.format(Locale.US, "FPS %.1f\nCPU %d%%\nPSS %dMB", fps, cpu, pss));
        String previewId = HybridCore.getInstance().readConfig("LVP_PreviewId", ILightStorageManager.Scope_type.Component_global, null);
        // Samples are stored even while the overlay is detached, but only while a non-empty
        // preview id is configured.
        if (previewId != null && !previewId.isEmpty()) HybridCore.getLightStorageManager().saveRuntime(previewId, fps, cpu, pss);
    }
}
