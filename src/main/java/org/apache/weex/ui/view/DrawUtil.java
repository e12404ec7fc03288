/*
 * Paints a Background's bitmap onto a view's canvas, tiled according to its repeat string:
 * "repeat", "repeat-x", "repeat-y" or "no-repeat". Both methods offset every draw by the view's
 * scroll position so the image lines up with the visible area. Both also size the tile grid from
 * the view's measured width and height. drawBackground, which the Gmu views call from onDraw, can
 * clip to rounded corners and treats an empty repeat string as "repeat". drawBackground2 instead
 * builds a full-height column and then stamps it horizontally. Exceptions while drawing are
 * caught, so a failed image does not end the view's draw pass.
 */
package org.apache.weex.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

public class DrawUtil {

    private static final String TAG = "DrawUtil";

    /**
     * A null background, or an image whose repeat string matches none of the four values, draws
     * nothing.
     */
    public static void drawBackground2(View view, Background background, Canvas canvas) {
        if (background == null) {
            return;
        }
        Paint paint_bg = new Paint();
        paint_bg.setDither(true);

        int scroll_x = view.getScrollX();
        int scroll_y = view.getScrollY();
        int drawableWidth = view.getMeasuredWidth();
        int drawableHeight = view.getMeasuredHeight();
        if (background.getImage() != null) {
            try {
                Bitmap originBitmap = background.getImage();
                int originWidth = originBitmap.getWidth();
                int originHeight = originBitmap.getHeight();

                // Counts round to nearest, so 250px over 100px tiles gives 3 columns but 240px
                // gives 2, leaving the last 40px bare; each count is raised to at least 1.
                float countX = Math.round((float) drawableWidth / originWidth);
                float countY = Math.round((float) drawableHeight / originHeight);
                if (countX < 1) {
                    countX = 1;
                }
                if (countY < 1) {
                    countY = 1;
                }
                if (background.getRepeatString().equals("no-repeat")) {
                    canvas.drawBitmap(originBitmap, scroll_x, scroll_y, paint_bg);
                } else if (background.getRepeatString().equals("repeat-x")) {
                    for (int i = 0; i < countX; i++) {
                        canvas.drawBitmap(originBitmap, i * originWidth + scroll_x, scroll_y, paint_bg);
                    }
                } else if (background.getRepeatString().equals("repeat-y")) {
                    for (int i = 0; i < countY; i++) {
                        canvas.drawBitmap(originBitmap, scroll_x, i * originHeight + scroll_y, paint_bg);
                    }
                } else if (background.getRepeatString().equals("repeat")) {
                    // For "repeat", one column as wide as the image and as tall as the view is
                    // drawn first, then copied countX times across; the temporary bitmap is
                    // recycled afterwards.
                    Bitmap alphaBitmap = Bitmap.createBitmap(originBitmap.getWidth(), drawableHeight, Bitmap.Config.ARGB_8888);
                    Canvas alphaCanvas = new Canvas(alphaBitmap);
                    int alpha_perH = originBitmap.getHeight();
                    for (int j = 0; j < countY; j++) {
                        alphaCanvas.drawBitmap(originBitmap, 0, j * alpha_perH, paint_bg);
                    }
                    for (int i = 0; i < countX; i++) {
                        canvas.drawBitmap(alphaBitmap, i * originWidth + scroll_x, scroll_y, paint_bg);
                    }
                    alphaBitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void drawBackground(View view, Background background, Canvas canvas) {
        if (background == null) {
            return;
        }
        // h becomes true if any corner radius is positive, and only then is the rounded clip
        // applied.
        boolean h = false;
        // Eight values, as Path.addRoundRect expects: an x and a y radius for each corner,
        // clockwise from top-left.
        float[] radius = new float[8];
        if (background.getBordarRadius() != null) {
            radius = background.getBordarRadius();
            for (float f : radius) {
                if (f > 0) {
                    h = true;
                }
            }
        }

        float scroll_x = view.getScrollX();
        float scroll_y = view.getScrollY();
        float left = 0;
        float top = 0;
        float drawableWidth = view.getMeasuredWidth();
        float drawableHeight = view.getMeasuredHeight();

        Paint paint_bg = new Paint();
        paint_bg.setAntiAlias(true);
        paint_bg.setDither(true);
        // Uses a hardware layer for the view and a draw filter that turns on anti-aliasing and
        // bitmap filtering for every draw on this canvas, which smooths clipped and scaled edges.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

        // Far edges of the visible rectangle in canvas coordinates; they are used only to build
        // the rounded clip.
        float right = left + scroll_x + drawableWidth;
        float bottom = top + scroll_y + drawableHeight;
        if (background.getImage() != null) {
            try {
                int originWidth = background.getImage().getWidth();
                int originHeight = background.getImage().getHeight();

                // This division is in float. A rounded count that falls short is raised by one so
                // tiles cover the whole view: 240/100 = 2.4 rounds to 2, is below 2.4, and becomes
                // 3, while 260/100 rounds to 3 and stays.
                float countX = Math.round(drawableWidth / originWidth);
                float countY = Math.round(drawableHeight / originHeight);
                if (countX < drawableWidth / originWidth) {
                    countX += 1;
                }
                if (countY < drawableHeight / originHeight) {
                    countY += 1;
                }
                if (countX < 1) {
                    countX = 1;
                }
                if (countY < 1) {
                    countY = 1;
                }
                // The clip is set before any tile is drawn, and the canvas is not saved or
                // restored here, so the clip also trims whatever the caller draws on this canvas
                // afterwards.
                if (h) {
                    Path path = new Path();
                    RectF rectF = new RectF(left + scroll_x, top + scroll_y, right, bottom);
                    path.addRoundRect(rectF, radius, Path.Direction.CW);
                    canvas.clipPath(path);
                }
                // A null or empty repeat string defaults to tiling in both directions.
                String repeatString = background.getRepeatString();
                if (TextUtils.isEmpty(repeatString)) {
                    repeatString = "repeat";
                }
                // The branches are separate ifs, but the four values are distinct, so at most one
                // of them draws.
                if (repeatString.equals("repeat")) {
                    for (int i = 0; i < countX; i++) {
                        for (int j = 0; j < countY; j++) {
                            canvas.drawBitmap(background.getImage(), i * originWidth + left + scroll_x, j * originHeight + top + scroll_y, paint_bg);
                        }
                    }
                }
                if (repeatString.equals("repeat-x")) {
                    for (int i = 0; i < countX; i++) {
                        canvas.drawBitmap(background.getImage(), i * originWidth + left + scroll_x, 0 + top + scroll_y, paint_bg);
                    }
                }
                if (repeatString.equals("repeat-y")) {
                    for (int j = 0; j < countY; j++) {
                        canvas.drawBitmap(background.getImage(), 0 + left + scroll_x, j * originHeight + top + scroll_y, paint_bg);
                    }
                }
                // "no-repeat" draws the image once at its natural size at the visible top-left
                // corner.
                if (repeatString.equals("no-repeat")) {
                    canvas.drawBitmap(background.getImage(), 0 + left + scroll_x, 0 + top + scroll_y, paint_bg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
