/*
 * A Glide transformation that paints the bitmap, centre-cropped first when a size is given,
 * through a clamped BitmapShader onto a new ARGB_8888 bitmap. The paint is limited to a
 * rounded-rectangle path, so pixels outside the corners stay transparent. getId folds the radii
 * and size into the cache key, so transforms with different settings are cached apart.
 */
package com.wellebex.glide.hsadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.util.Arrays;

/**
 * Rounds a bitmap's corners. radius holds the x/y radii of the four corners (top-left, top-right,
 * bottom-right, bottom-left); a known view size (not Integer.MIN_VALUE) centre-crops to it first.
 */
public class GlideRoundTransform extends BitmapTransformation {
    private final float[] radius;
    private final int width, height;

    public GlideRoundTransform(Context context, float[] radius, int width, int height) {
        super(context);
        this.radius = radius;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Only positive width and height crop; zero or negative values keep the source size, and
        // outWidth and outHeight are not used.
        Bitmap source = width > 0 && height > 0 ? TransformationUtils.centerCrop(null, toTransform, width, height) : toTransform;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        // addRoundRect needs eight values: a shorter array is padded with zeros (square corners)
        // and a longer one is cut. For example, {10, 10} rounds only the top-left corner.
        path.addRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), Arrays.copyOf(radius, 8), Path.Direction.CW);
        new Canvas(result).drawPath(path, paint);
        return result;
    }

    @Override
    public String getId() {
        // For example, radii [8.0, 8.0] at 100 by 50 give "<class name>[8.0, 8.0]100x50".
        return getClass().getName() + Arrays.toString(radius) + width + "x" + height;
    }
}
