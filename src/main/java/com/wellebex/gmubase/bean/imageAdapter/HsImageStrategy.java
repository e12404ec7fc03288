/*
 * Collects the options a caller sets for one image load before handing it to the image loader.
 * Each option starts at a default: drawable decoding, the loader's own scaling, AUTOMATIC disk
 * caching, the memory cache in use, no size override, and an ImageView target. So a fresh instance
 * asks for a plain load. placeHolder and error are public fields, and the rest go through
 * accessors.
 */
package com.wellebex.gmubase.bean.imageAdapter;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * How one image is loaded: placeholder and error image (a resource id, a Drawable or, for the
 * placeholder, an image address), decoding, scaling, caching, size, target kind and listeners.
 * Target types: 1 an ImageView, 2 no view, 3 any View, 4 the downloaded File.
 */
public class HsImageStrategy {
    /**
     * Load events for one request, passed back with the request's model and target.
     */
    public interface ImageListener {
        void onLoadStarted(Object model, Object arg1, Object arg2);

        void onLoadFailed(Drawable errorDrawable, Object model, View target, Object arg);

        void onResourceReady(Object resource, Object model, View target, Object arg);
    }

    /**
     * Takes percentages, like the package's other progress listener, which uses onProgress2.
     */
    public interface ProgressListener {
        void onProgress(int progressInPercentage);
    }

    public Object placeHolder;
    public Object error;
    private HsImageResourceType resourceType = HsImageResourceType.DRAWABLE;
    private ScaleStrategy scaleStrategy = ScaleStrategy.DEFAULT;
    private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    /**
     * False by default, so the memory cache is used unless this is set.
     */
    private boolean skipMemoryCache;
    /**
     * Both sizes stay 0, and mean nothing, until setOverride is called.
     */
    private int overrideWidth, overrideHeight;
    private boolean override;
    /**
     * Starts at 1, an ImageView target.
     */
    private int targetType = 1;
    private ImageListener imageListener;
    private ProgressListener progressListener;

    public HsImageResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(HsImageResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ScaleStrategy getScaleStrategy() {
        return scaleStrategy;
    }

    public void setScaleStrategy(ScaleStrategy scaleStrategy) {
        this.scaleStrategy = scaleStrategy;
    }

    public DiskCacheStrategy getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    public void setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        this.diskCacheStrategy = diskCacheStrategy;
    }

    public boolean isSkipMemoryCache() {
        return skipMemoryCache;
    }

    public void setSkipMemoryCache(boolean skipMemoryCache) {
        this.skipMemoryCache = skipMemoryCache;
    }

    public boolean isOverride() {
        return override;
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    /** Loads the image at this size instead of the target's. */
    public void setOverride(int width, int height) {
        // No method turns override off again, so once set it stays on for this instance.
        override = true;
        overrideWidth = width;
        overrideHeight = height;
    }

    public int getTargetType() {
        return targetType;
    }

    /**
     * Not range-checked, so a value outside 1 to 4 is stored as given.
     */
    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
