/*
 * An EditText that paints an optional tiled Background image beneath its text, using DrawUtil on
 * every draw.
 */
package org.apache.weex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.EditText;

public class GmuEditText extends EditText {
    /**
     * Set through setDrawable; while it is null, nothing extra is painted.
     */
    private Background background;
    public GmuEditText(@NonNull Context context) {
        super(context);
        // Every constructor clears the will-not-draw flag so onDraw is guaranteed to run and paint
        // the background.
        setWillNotDraw(false);
    }

    public GmuEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public GmuEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GmuEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn before super.onDraw so text and cursor stay on top; a rounded clip
        // set by DrawUtil trims them as well.
        DrawUtil.drawBackground(this, background, canvas);
        super.onDraw(canvas);
    }

    /**
     * Stores the background and invalidates so the next draw picks it up; passing null removes it.
     */
    public void setDrawable(Background background){
        this.background = background;
        invalidate();
    }
}
