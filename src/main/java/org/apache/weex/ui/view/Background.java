package org.apache.weex.ui.view;

import android.graphics.Bitmap;

/**
 * A background image with its CSS repeat value ("repeat", "repeat-x", "repeat-y", "no-repeat") and
 * its eight corner radii (an x/y pair per corner), as DrawUtil paints it.
 */
public class Background {
    private final Bitmap image;
    private final String repeatString;
    private final float[] bordarRadius;

    public Background(Bitmap image, String repeatString, float[] bordarRadius) {
        this.image = image;
        this.repeatString = repeatString;
        this.bordarRadius = bordarRadius;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getRepeatString() {
        return repeatString;
    }

    public float[] getBordarRadius() {
        return bordarRadius;
    }
}
