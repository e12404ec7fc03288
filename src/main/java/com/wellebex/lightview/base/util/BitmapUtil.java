/*
 * Static helpers that scale, round and circle-crop bitmaps, write them as PNG, decode them from
 * assets or files, and compute decode sample sizes. toRoundedThumbnail chains zoomImage into a
 * rounded-corner pass, toCircleDrawable wraps cropToCircle, and calculateInSampleSize rounds the
 * raw ratio from calculateSampleSize. Failures mostly end in a logged error and a null or false
 * result.
 */
package com.wellebex.lightview.base.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    private static final String logTag = "BitmapUtil";

    /**
     * Returns null for a null, recycled or non-positive target; otherwise each axis is scaled on
     * its own, so 200x100 to 55x55 uses factors 0.275 and 0.55 and the aspect ratio is not kept.
     */
    public static Bitmap zoomImage(Bitmap orgBitmap, double newWidth, double newHeight) {
        if (orgBitmap == null) {
            LogUtils.e(logTag, "getZoomImage --> orgBitmap is invalid");
            return null;
        }
        if (orgBitmap.isRecycled()) {
            LogUtils.e(logTag, "getZoomImage --> orgBitmap is recycled");
            return null;
        }
        if (newWidth <= 0 || newHeight <= 0) {
            LogUtils.e(logTag, "getZoomImage --> newWidth and newHeight must be > 0");
            return null;
        }

        float width = orgBitmap.getWidth();
        float height = orgBitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(orgBitmap, 0, 0, (int) width, (int) height, matrix, true);
    }
    /**
     * Returns false on any exception, a null bitmap included; PNG is lossless, so the quality
     * value of 100 does not change the output.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String filepath) {
        try (FileOutputStream fos = new FileOutputStream(filepath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return true;
        } catch (Exception e) {
            LogUtils.e(logTag, "saveBitmapToFile : " + Log.getStackTraceString(e));
        }
        return false;
    }
    public static Bitmap toRoundedThumbnail(Bitmap source){
        // Target is a 55dp square with 7dp corners, converted to pixels for the current screen
        // density.
        double viewWidth = GmuUtils.dip2px(HybridCore.getInstance().getContext(),55.0F);
        double viewHeight = GmuUtils.dip2px(HybridCore.getInstance().getContext(),55.0F);
       Bitmap b =  zoomImage(source,viewWidth,viewHeight);
        return ImageTool.getRoundedCornerBitmap(b, GmuUtils.dip2px(HybridCore.getInstance().getContext(),7.0F));
    }

    /**
     * 获取圆形图片
     */
    public static Bitmap toCircleBitmap(Bitmap orgBitmap) {
        if (orgBitmap == null) {
            return null;
        }
        int width = orgBitmap.getWidth();
        int height = orgBitmap.getHeight();
        // The output keeps the source size, but the circle uses the shorter side as its diameter
        // and sits in the top-left square; a 300x200 source gives a 300x200 result with a 200px
        // circle and a transparent strip on the right.
        int squareWidth = width > height ? height : width;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, squareWidth, squareWidth);
        canvas.drawRoundRect(rectF, squareWidth / 2, squareWidth / 2, paint);

        // SRC_IN keeps source pixels only where the circle was painted, since the new bitmap is
        // transparent elsewhere; a null source rect squeezes the whole source into the square, so
        // non-square images are distorted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(orgBitmap, null, rectF, paint);

        return output;
    }

    /**
     * 截图为圆形图片
     */
    public static Bitmap cropToCircle(Bitmap orgBitmap) {
        if (orgBitmap == null) {
            return null;
        }
        int width = orgBitmap.getWidth();
        int height = orgBitmap.getHeight();
        int squareWidth = width > height ? height : width;

        // Here the output is only the square, so a 300x200 source yields a 200x200 circle.
        Bitmap output = Bitmap.createBitmap(squareWidth, squareWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0, 0, squareWidth, squareWidth);
        canvas.drawRoundRect(rectF, squareWidth / 2, squareWidth / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(orgBitmap, null, rectF, paint);
        return output;
    }

    /**
     * 截图为圆形 Drawable
     */
    public static BitmapDrawable toCircleDrawable(Bitmap orgBitmap) {
        orgBitmap = BitmapUtil.cropToCircle(orgBitmap);
        return new BitmapDrawable(orgBitmap);
    }
    /**
     * 获取 assets 中的图片
     */
    public static Bitmap loadAssetBitmap(String assetsFileName) {
        // Null is returned when the asset cannot be opened or decoded.
        Bitmap image = null;
        AssetManager am = HybridCore.getInstance().getContext().getAssets();
        try {
            InputStream is = am.open(assetsFileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            LogUtils.e(logTag, "getBitmapFromAssetsFile : " + Log.getStackTraceString(e));
        }
        return image;
    }

    public static Bitmap loadScaledBitmap(Activity activity, String filePath) {

        Bitmap bitmap = null;

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int scW = metrics.widthPixels;
            int scH = metrics.heightPixels;
            // 获取图片尺寸
            FileInputStream biStream = new FileInputStream(filePath);
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // In this bounds-only pass decodeStream returns null and only fills outWidth and
            // outHeight, so a second stream is opened for the real decode.
            bo.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeStream(biStream, null, bo);
            biStream.close();
            bo.inJustDecodeBounds = false;
            // 加载
            FileInputStream bs = new FileInputStream(filePath);
            // A screen wider than the image decodes it at full size; otherwise the sample size is
            // the integer width ratio, so a 2160px image on a 1080px screen gives 2 and a 1500px
            // image gives 1.
            if (scW > bo.outWidth) {
                bitmap = BitmapFactory.decodeStream(bs);
            } else {
                bo.inSampleSize = bo.outWidth / scW;
                bo.outWidth = scW;
                bo.outHeight = scH;
                bo.inPurgeable = true;
                bo.inInputShareable = true;
                bo.inDither = false;
                bitmap = BitmapFactory.decodeStream(bs, null, bo);
            }
            bs.close();
        } catch (Exception e) {
            // Any failure returns the bitmap as it stood, which is null unless the final decode
            // had already finished.
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * 计算 BitmapFactory 解码时的 inSampleSize, 结果取 2 的幂或 8 的倍数。
     *
     * @param options
     * @param reqWidth  最小边长, -1 表示不限制
     * @param reqHeight 最大像素数, -1 表示不限制
     */

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Results up to 8 round up to a power of two and larger ones up to a multiple of 8: 3
        // gives 4, 5 gives 8, 13 gives 16, 17 gives 24, and zero or less gives 1.
        int sampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        if (sampleSize <= 8) {
            int power = 1;
            while (power < sampleSize) {
                power <<= 1;
            }
            return power;
        }
        return (sampleSize + 7) / 8 * 8;
    }

    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        double w = options.outWidth;
        double h = options.outHeight;
        int initialSize;
        if (reqHeight == -1) {
            initialSize = 1;
        } else {
            // reqHeight acts as a pixel budget: a 4000x3000 image with reqHeight 1000000 gives
            // ceil(sqrt(12)) = 4.
            initialSize = (int) Math.ceil(Math.sqrt(w * h / reqHeight));
        }
        int maxSize;
        if (reqWidth == -1) {
            maxSize = 128;
        } else {
            // reqWidth acts as a minimum side: with reqWidth 500 the same image gives min(8, 6) =
            // 6.
            maxSize = (int) Math.min(Math.floor(w / reqWidth), Math.floor(h / reqWidth));
        }
        // When reqWidth is set the larger of the two limits wins, otherwise initialSize; the
        // example above returns 6, which calculateInSampleSize turns into 8.
        if (maxSize < initialSize) {
            return initialSize;
        }
        if (reqHeight == -1 && reqWidth == -1) {
            return 1;
        } else if (reqWidth == -1) {
            return initialSize;
        } else {
            return maxSize;
        }
    }
}
