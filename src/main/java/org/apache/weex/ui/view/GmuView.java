/*
 * A plain View that paints an optional tiled Background image through DrawUtil each time it draws.
 */
package org.apache.weex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

public class GmuView extends View {
    /**
     * Set through setDrawable; null means nothing is painted beyond the standard view drawing.
     */
    private Background background;

    public GmuView(@NonNull Context context) {
        super(context);
        // Every constructor clears the will-not-draw flag so onDraw always runs and paints the
        // image.
        setWillNotDraw(false);
    }

    public GmuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public GmuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GmuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after super.onDraw, so the image lies over the view's standard background.
        super.onDraw(canvas);
        DrawUtil.drawBackground(this, background, canvas);
    }

    /**
     * Stores the background and invalidates so the next draw uses it; passing null removes the
     * image.
     */
    public void setDrawable(Background background){
        this.background = background;
        invalidate();
    }
}
