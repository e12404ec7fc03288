package com.wellebex.gmubase.Interface;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.wellebex.gmubase.bean.imageAdapter.HsImageStrategy;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * The platform's image loader. contextTag (an activity, a fragment or a Context) ties the request to
 * its lifecycle; srcObj is an address, a file, or a resource id.
 */
public interface IHsImgLoaderAdapter {
    void setImage(Object contextTag, Object srcObj, ImageView targetView);

    void setImage(Object contextTag, Object srcObj, ImageView targetView, HsImageStrategy strategy);

    void setImage(Object contextTag, Object srcObj, ImageView targetView, HsImageStrategy strategy, float[] radius);

    void setImageIntoTarget(Object contextTag, Object srcObj, Object targetObj);

    void setImageIntoTarget(Object contextTag, Object srcObj, Object targetObj, HsImageStrategy strategy);

    void setImageIntoTarget(Object contextTag, Object srcObj, Object targetObj, HsImageStrategy strategy, float[] radius);

    boolean isGifDrawable(Object model);

    Bitmap getFirstFrame(Object model);

    /** Blocks until the image is downloaded. */
    File getImageFile(Object contextTag, Object srcObj, Object targetObj, HsImageStrategy strategy) throws ExecutionException, InterruptedException;
}
