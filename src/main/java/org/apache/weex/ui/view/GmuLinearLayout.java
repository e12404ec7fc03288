/*
 * A LinearLayout that paints an optional tiled Background image through DrawUtil each time it
 * draws itself.
 */
package org.apache.weex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GmuLinearLayout extends LinearLayout {
    /**
     * Set through setDrawable; null means only the normal layout drawing happens.
     */
    private Background background;

    public GmuLinearLayout(@NonNull Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so every constructor clears the will-not-draw flag,
        // without which the image would never be painted.
        setWillNotDraw(false);
    }

    public GmuLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public GmuLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GmuLinearLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super.onDraw, so the image covers the standard view background; children are
        // drawn later and stay on top of it.
        super.onDraw(canvas);
        DrawUtil.drawBackground(this, background, canvas);
    }

    /**
     * Stores the background and invalidates to trigger a redraw; passing null removes the image.
     */
    public void setDrawable(Background background){
        this.background = background;
        invalidate();
    }
}
