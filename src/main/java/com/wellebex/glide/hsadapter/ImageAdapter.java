/*
 * Loads images with Glide into image views or custom targets, turning the app's HsImageStrategy
 * settings into Glide request-builder calls. Each loading method first turns contextTag into a
 * RequestManager by testing its runtime type. It then picks a builder by the strategy's resource
 * type (GIF, BITMAP, or a default drawable or generic load) and applies placeholder, error image,
 * scaling, disk and memory caching and size override; setImage can also add rounded corners.
 * setImageIntoTarget chooses the target kind from strategy.getTargetType() and keeps a per-source
 * progress entry in ProgressInterceptor until the load ends. Several callbacks clear the listener
 * stored on the strategy after the first outcome, so a strategy object carries per-request state.
 * getImageFile is the one blocking call.
 */
package com.wellebex.glide.hsadapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.StringSignature;
import com.wellebex.gmubase.Interface.IHsImgLoaderAdapter;
import com.wellebex.gmubase.bean.imageAdapter.HsImageQuality;
import com.wellebex.gmubase.bean.imageAdapter.HsImageResourceType;
import com.wellebex.gmubase.bean.imageAdapter.HsImageStrategy;
import com.wellebex.gmubase.bean.imageAdapter.ScaleStrategy;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Holds no state of its own besides requestCounter; the mutable per-request state it touches, the
 * image and progress listeners, lives on the HsImageStrategy passed to each call and in
 * ProgressInterceptor.
 */
public class ImageAdapter implements IHsImgLoaderAdapter {
    /**
     * Read and written only in setImage's default branch for non-http sources, where it is added
     * to the current time to build a cache signature, so two such requests in the same millisecond
     * still get different signatures.
     */
    private int requestCounter = 0;

    /**
     * Shortcut with no strategy and no radius. A null strategy sends the load down the default
     * drawable branch of the full overload, with no placeholder, error image, scaling, cache
     * setting or listener.
     */
    @Override
    public void setImage(Object contextTag, Object srcObj, ImageView targetView) {
        setImage(contextTag, srcObj, targetView, null, null);
    }

    /**
     * Shortcut without rounded corners; a null radius skips GlideRoundTransform in every branch of
     * the full overload.
     */
    @Override
    public void setImage(final Object contextTag, final Object srcObj, final ImageView targetView, final HsImageStrategy strategy) {
        setImage(contextTag, srcObj, targetView, strategy, null);
    }

    /**
     * Builds one Glide request for targetView and starts it. GIF and BITMAP strategies get typed
     * builders; anything else, including a null strategy, gets a drawable builder with the
     * cross-fade turned off. Within each branch the steps run in a fixed order: placeholder,
     * error, scale, caching, transform and listener. A later call on the same builder overrides an
     * earlier one, which matters for the disk cache in the default branch. radius only takes
     * effect in the BITMAP and default branches.
     */
    @Override
    public void setImage(final Object contextTag, final Object srcObj, final ImageView targetView, final HsImageStrategy strategy, float[] radius) {

        // A null view returns at once, before contextTag is examined, so no request is made and
        // nothing is thrown.
        if (null == targetView) {
            return;
        }

        // Integer.MIN_VALUE marks an unknown size. A view that has not been laid out yet reports
        // 0, and the measured size is used only when both sides are positive: width 200 with
        // height 0 leaves both at MIN_VALUE. These values reach only GlideRoundTransform.
        int rectWidth = Integer.MIN_VALUE;
        int rectHeight = Integer.MIN_VALUE;
        if (targetView.getHeight() > 0 && targetView.getWidth() > 0) {
            rectWidth = targetView.getWidth();
            rectHeight = targetView.getHeight();
        }

        RequestManager requestManager;
        Context context = null;
        // The order of these tests matters: FragmentActivity extends Activity and Application
        // extends Context, so the more specific types are tested first to reach the matching
        // Glide.with overload. context is used only by GlideRoundTransform; for both fragment
        // kinds it comes from getActivity(), which is null while the fragment is not attached.
        if (contextTag instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) contextTag;
            requestManager = Glide.with(fragmentActivity);
            context = fragmentActivity;
        } else if (contextTag instanceof Activity) {
            Activity activity = (Activity) contextTag;
            requestManager = Glide.with(activity);
            context = activity;
        } else if (contextTag instanceof Fragment) {
            Fragment fragment = (Fragment) contextTag;
            requestManager = Glide.with(fragment);
            context = fragment.getActivity();
        } else if (contextTag instanceof android.app.Fragment) {
            requestManager = Glide.with((android.app.Fragment) contextTag);
            context = ((android.app.Fragment) contextTag).getActivity();
        } else if (contextTag instanceof Application) {
            context = (Application) contextTag;
            requestManager = Glide.with(context);
        } else if (contextTag instanceof Context) {
            context = (Context) contextTag;
            requestManager = Glide.with(context);
        } else {
            // A null contextTag also ends here, because instanceof is false for null.
            throw new IllegalStateException("context type must be one in FragmentActivity,Activity,Fragment,Context,View!");
        }

        // Only a non-null strategy can select the typed branches, so inside them the repeated null
        // checks on strategy always pass. getResourceType() must return non-null, since equals is
        // called on its result.
        if (null != strategy && strategy.getResourceType().equals(HsImageResourceType.GIF)) {
            // asGif() makes the request decode the source as an animated GIF and deliver a
            // GifDrawable, which is the type the listener below receives.
            GifRequestBuilder builder = requestManager.load(srcObj).asGif();

            // A placeholder may be an Integer resource id, a Drawable or a String; any other type
            // is ignored. A String is not shown directly. loadPlaceHolder loads it as its own
            // request, and thumbnail() attaches that request so the image it names shows until the
            // main image arrives.
            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {
                    String placeHolder = (String) strategy.placeHolder;
                    // Stays null for an empty string, in which case no thumbnail request is
                    // attached.
                    DrawableRequestBuilder requestBuilder = null;
                    if (null != strategy && !TextUtils.isEmpty(placeHolder)) {
                        // Layout-param sizes are used only when positive, since they can be the
                        // negative MATCH_PARENT or WRAP_CONTENT constants rather than pixel sizes.
                        requestBuilder = loadPlaceHolder(requestManager, placeHolder, targetView);
                    }
                    if (null != requestBuilder) {
                        builder = builder.thumbnail(requestBuilder);
                    }
                }
            }

            // Only Integer and Drawable error images are applied; an error value of any other type
            // sets nothing.
            if (null != strategy && null != strategy.error) {

                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            // Scale strategies other than CENTER_CROP and FIT_CENTER add no scaling call, which
            // leaves Glide's default.
            if (null != strategy) {
                if (strategy.getScaleStrategy().equals(ScaleStrategy.CENTER_CROP)) {
                    builder = builder.centerCrop();
                } else if (strategy.getScaleStrategy().equals(ScaleStrategy.FIT_CENTER)) {
                    builder = builder.fitCenter();
                }
            }

            if (null != strategy) {
                // toGlideDiskCacheStrategy maps the app's disk cache setting; it switches on its
                // argument, so getDiskCacheStrategy() must not return null. override() runs only
                // when isOverride() is true and fixes the decoded size instead of using the view's
                // measured size.
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            // Adapts Glide's callbacks to the caller's image listener and passes targetView as the
            // view. The listener is left set after it fires here, unlike in the default branch.
            // Both callbacks return false, so Glide still applies the GIF or the error image to
            // the view itself. The listener's failure callback gets null in place of the exception
            // and the error drawable.
            if (null != strategy && null != strategy.getImageListener()) {

                builder = builder.listener(new RequestListener<Object, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // The listener is read again at call time because it can be replaced or
                        // cleared on the strategy after the request is built.
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, targetView, null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The GifDrawable given here is the kind of object that isGifDrawable
                        // accepts and from which getFirstFrame can extract a Bitmap.
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, targetView, null);
                        }
                        return false;
                    }
                });
            }

            // into() on an ImageView makes Glide clear any earlier request on the same view before
            // it starts this one.
            builder.into(targetView);
        } else if (null != strategy && strategy.getResourceType().equals(HsImageResourceType.BITMAP)) {
            BitmapRequestBuilder builder = requestManager.load(srcObj).asBitmap();

            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {
                    String placeHolder = (String) strategy.placeHolder;
                    DrawableRequestBuilder requestBuilder = null;
                    if (null != strategy && !TextUtils.isEmpty(placeHolder)) {
                        requestBuilder = loadPlaceHolder(requestManager, placeHolder, targetView);
                    }
                    if (null != requestBuilder) {
                        builder = builder.thumbnail(requestBuilder);
                    }
                }
            }

            if (null != strategy && null != strategy.error) {

                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            if (null != strategy) {
                if (strategy.getScaleStrategy().equals(ScaleStrategy.CENTER_CROP)) {
                    builder = builder.centerCrop();
                } else if (strategy.getScaleStrategy().equals(ScaleStrategy.FIT_CENTER)) {
                    builder = builder.fitCenter();
                }
            }

            // The transform is added after centerCrop or fitCenter. It gets the view's measured
            // size, or the MIN_VALUE pair if the view was not laid out yet, and radius is passed
            // through unchanged.
            if (null != radius) {
                builder = builder.transform(new GlideRoundTransform(context, radius, rectWidth, rectHeight));
            }

            // In this branch the cache step runs after the transform and leaves the strategy's
            // disk cache setting in force, whereas the default branch replaces it when a radius is
            // given.
            if (null != strategy) {
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            if (null != strategy && null != strategy.getImageListener()) {

                builder = builder.listener(new RequestListener<Object, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, targetView, null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, targetView, null);
                        }
                        return false;
                    }
                });
            }

            builder.into(targetView);
        } else {
            DrawableRequestBuilder builder = null;
            // The check is a plain prefix test, so an https URL also counts as http and is cached
            // by its URL as usual. A file path, a File object or a resource id takes the other
            // arm.
            if (srcObj.toString().startsWith("http")) {
                builder = requestManager.load(srcObj).dontAnimate();
            } else {
                // Non-http sources get a fresh signature each time so cached results are not reused.
                requestCounter += 1;
                // With the clock at 5000 and the counter raised to 3, the signature is "5003";
                // another non-http request in the same millisecond raises the counter to 4 and
                // gets "5004".
                StringSignature stringSignature = new StringSignature(
                        String.valueOf(System.currentTimeMillis() + requestCounter));
                builder = requestManager.load(srcObj).signature(stringSignature).dontAnimate();
            }

            // Placeholder handling is the same as in the typed branches, including the thumbnail
            // request for a String.
            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {
                    String placeHolder = (String) strategy.placeHolder;
                    DrawableRequestBuilder requestBuilder = null;
                    if (null != strategy && !TextUtils.isEmpty(placeHolder)) {
                        requestBuilder = loadPlaceHolder(requestManager, placeHolder, targetView);
                    }
                    if (null != requestBuilder) {
                        builder = builder.thumbnail(requestBuilder);
                    }
                }
            }

            if (null != strategy && null != strategy.error) {

                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            // Scaling works as in the typed branches; a null strategy skips it.
            if (null != strategy) {
                if (strategy.getScaleStrategy().equals(ScaleStrategy.CENTER_CROP)) {
                    builder = builder.centerCrop();
                } else if (strategy.getScaleStrategy().equals(ScaleStrategy.FIT_CENTER)) {
                    builder = builder.fitCenter();
                }
            }

            // Runs before the radius step below, so a radius overrides whatever disk cache
            // strategy is set here.
            if (null != strategy) {
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            // Rounded corners force DiskCacheStrategy.SOURCE, which caches the original download
            // rather than the transformed result. For example, a strategy with NONE plus a radius
            // ends up caching the source. The transform gets the measured size or the MIN_VALUE
            // pair.
            if (null != radius) {
                builder = builder.diskCacheStrategy(DiskCacheStrategy.SOURCE).transform(new GlideRoundTransform(context, radius, rectWidth, rectHeight));
            }


            // Reports one outcome: after the first success or failure the listener is cleared on
            // the strategy. A later callback of this request, or of another request that shares
            // the same strategy, no longer reaches it. Returning false leaves Glide to set the
            // drawable or the error image on the view.
            if (null != strategy && null != strategy.getImageListener()) {

                builder = builder.listener(new RequestListener<Object, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, targetView, null);
                            strategy.setImageListener(null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, targetView, null);
                            strategy.setImageListener(null);
                        }
                        return false;
                    }
                });
            }

            // Starts the load; Glide first clears any earlier request on this view.
            builder.into(targetView);
        }
    }

    /**
     * Shortcut with no strategy and no radius. With a null strategy no progress listener is
     * registered and the load falls to the generic branch of the full overload.
     */
    @Override
    public void setImageIntoTarget(final Object contextTag, final Object srcObj, final Object targetObj) {
        setImageIntoTarget(contextTag, srcObj, targetObj, null, null);
    }

    /**
     * Shortcut with a null radius.
     */
    @Override
    public void setImageIntoTarget(final Object contextTag, final Object srcObj, final Object targetObj, final HsImageStrategy strategy) {
        setImageIntoTarget(contextTag, srcObj, targetObj, strategy, null);
    }

    /**
     * Loads srcObj into a target chosen by strategy.getTargetType(). 1 is an ImageView, 2 a
     * SimpleTarget that only reports to the listener, 3 a ViewTarget over any View, and 4, handled
     * only outside the GIF and BITMAP branches, a download to a File. targetObj must match the
     * chosen type, since it is cast without a check. The target callbacks forward start, failure
     * and success to the caller's image listener with srcObj as the model, and they remove the
     * progress entry for a String source when the load ends.
     */
    @Override
    public void setImageIntoTarget(final Object contextTag, final Object srcObj, final Object targetObj, final HsImageStrategy strategy, float[] radius) {

        // Progress is tracked only for String sources and is keyed by the string itself in
        // ProgressInterceptor. It is registered before the request is built and started, so
        // updates are reported from the beginning of the load.
        if (null != strategy && null != strategy.getProgressListener() && srcObj instanceof String) {
            ProgressInterceptor.addListener((String)srcObj, new ProgressListener() {
                @Override
                public void onProgress2(int progressInPercentage) {
                    if (null != strategy.getProgressListener()) {
                        strategy.getProgressListener().onProgress(progressInPercentage);
                    }

                    // At 100 percent the strategy's progress listener is cleared and the entry is
                    // removed; a value such as 99 keeps both in place.
                    if (progressInPercentage >= 100) {
                        strategy.setProgressListener(null);
                        ProgressInterceptor.removeListener((String)srcObj);
                    }
                }
            });

        }

        // Unlike setImage, this method does not test for android.app.Fragment; such a fragment is
        // not a Context, so it reaches the exception.
        RequestManager requestManager;
        if (contextTag instanceof FragmentActivity) {
            requestManager = Glide.with((FragmentActivity) contextTag);
        } else if (contextTag instanceof Activity) {
            requestManager = Glide.with((Activity) contextTag);
        } else if (contextTag instanceof Fragment) {
            requestManager = Glide.with((Fragment) contextTag);
        } else if (contextTag instanceof Application) {
            requestManager = Glide.with((Application) contextTag);
        } else if (contextTag instanceof Context) {
            requestManager = Glide.with((Context) contextTag);
        } else {
            throw new IllegalStateException("context type must be one in FragmentActivity,Activity,Fragment,Context,View!");
        }

        // GIF branch: builds the request like setImage's GIF branch, without rounded corners, and
        // then hands it to the target that getTargetType() selects.
        if (null != strategy && strategy.getResourceType().equals(HsImageResourceType.GIF)) {
            GifRequestBuilder builder = requestManager.load(srcObj).asGif();

            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {

                }
            }

            // As in setImage, only Integer and Drawable error images are applied.
            if (null != strategy && null != strategy.error) {

                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            if (null != strategy) {
                if (strategy.getScaleStrategy().equals(ScaleStrategy.CENTER_CROP)) {
                    builder = builder.centerCrop();
                } else if (strategy.getScaleStrategy().equals(ScaleStrategy.FIT_CENTER)) {
                    builder = builder.fitCenter();
                }
            }

            // Caching and size override work as in setImage; this is the last step before the
            // listener and the target are chosen.
            if (null != strategy) {
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            // Target types 1 to 3 report through their targets, so the request listener is set
            // only for other types.
            if (null != strategy && null != strategy.getImageListener() && (strategy.getTargetType() < 1 || strategy.getTargetType() > 3)) {

                // This listener passes null as the view, since for these target types there is no
                // view to report; both callbacks return false.
                builder = builder.listener(new RequestListener<Object, GifDrawable>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, null, null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, null, null);
                        }
                        return false;
                    }
                });
            }


            // Type 1: targetObj must be an ImageView. Each override calls super first, so the view
            // shows the placeholder, the error image or the result, and then reports to the
            // listener.
            if (null != strategy && 1 == strategy.getTargetType()) {
                final DrawableImageViewTarget drawableImageViewTarget = new DrawableImageViewTarget((ImageView) targetObj) {

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            // onLoadStarted reports srcObj itself, not Glide's model, and passes
                            // null for the other two arguments.
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }
                        // strategy is known to be non-null in this branch, so the clear needs no
                        // check; after it, later callbacks of this target report nothing.
                        strategy.setImageListener(null);

                        // The progress entry is removed on failure as well as on success, because
                        // onProgress2 need not reach 100 when a load fails.
                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> animation) {
                        // Reports this result to the caller's listener, which is then cleared so
                        // no further reports reach it.
                        super.onResourceReady(resource, animation);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                };

                builder.into(drawableImageViewTarget);
            } else if (null != strategy && 2 == strategy.getTargetType()) {
                // Type 2: the no-argument SimpleTarget asks Glide for the original size, and the
                // result goes only to the listener. Unlike types 1 and 3, this target does not
                // clear the listener after it reports.
                final SimpleTarget simpleTarget = new SimpleTarget() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                };
                builder.into(simpleTarget);
            } else if (null != strategy && 3 == strategy.getTargetType()) {
                // Type 3: targetObj can be any View; ViewTarget takes its size from the view and
                // ties the request to it. onResourceReady neither calls super nor sets anything on
                // the view, so displaying the result is left to the caller's listener.
                final ViewTarget target = new ViewTarget<View, Drawable>((View)targetObj) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> animation) {
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }
                };

                builder.into(target);
            } else if (null != strategy.getProgressListener() && srcObj instanceof String) {
                // No request starts for this target type, so the progress entry is removed here.
                ProgressInterceptor.removeListener((String)srcObj);
            }
        } else if (null != strategy && strategy.getResourceType().equals(HsImageResourceType.BITMAP)) {
            BitmapRequestBuilder builder = requestManager.load(srcObj).asBitmap();

            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {
                }
            }

            if (null != strategy && null != strategy.error) {

                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            if (null != strategy) {
                if (strategy.getScaleStrategy().equals(ScaleStrategy.CENTER_CROP)) {
                    builder = builder.centerCrop();
                } else if (strategy.getScaleStrategy().equals(ScaleStrategy.FIT_CENTER)) {
                    builder = builder.fitCenter();
                }
            }

            if (null != strategy) {
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            // As in the GIF branch, the request listener is attached only for target types outside
            // 1 to 3.
            if (null != strategy && null != strategy.getImageListener() && (strategy.getTargetType() < 1 || strategy.getTargetType() > 3)) {
                builder = builder.listener(new RequestListener<Object, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, null, null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, null, null);
                        }
                        return false;
                    }
                });
            }

            if (null != strategy && 1 == strategy.getTargetType()) {
                // Type 1: BitmapImageViewTarget sets the decoded Bitmap on the ImageView in
                // super.onResourceReady before the listener is told.
                final BitmapImageViewTarget drawableImageViewTarget = new BitmapImageViewTarget((ImageView) targetObj) {

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        super.onResourceReady(resource, animation);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                };

                builder.into(drawableImageViewTarget);
            } else if (null != strategy && 2 == strategy.getTargetType()) {
                // Type 2 receives the Bitmap as an Object; as in the GIF branch, the listener
                // stays set after it reports.
                final SimpleTarget simpleTarget = new SimpleTarget() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                };
                builder.into(simpleTarget);
            } else if (null != strategy && 3 == strategy.getTargetType()) {
                // Type 3 only hands the Bitmap to the listener; nothing is drawn into the view
                // here.
                final ViewTarget target = new ViewTarget<View, Bitmap>((View)targetObj) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }
                };

                builder.into(target);
            } else if (null != strategy.getProgressListener() && srcObj instanceof String) {
                // No request starts for this target type, so the progress entry is removed here.
                ProgressInterceptor.removeListener((String)srcObj);
            }
        } else if (null != strategy && 4 == strategy.getTargetType()) {
            requestManager.load(srcObj).downloadOnly(new SimpleTarget<File>() {

                @Override
                public void onLoadStarted(@Nullable Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    if (null != strategy && null != strategy.getImageListener()) {
                        strategy.getImageListener().onLoadStarted(srcObj, null, null);
                    }
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    if (null != strategy && null != strategy.getImageListener()) {
                        strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                    }
                    strategy.setImageListener(null);

                    if (srcObj instanceof String) {
                        ProgressInterceptor.removeListener((String)srcObj);
                    }
                }

                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> animation) {
                    if (null != strategy && null != strategy.getImageListener()) {
                        strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                    }
                    strategy.setImageListener(null);

                    if (srcObj instanceof String) {
                        ProgressInterceptor.removeListener((String)srcObj);
                    }
                }
            });
        } else {
            GenericRequestBuilder builder = requestManager.load(srcObj);
            // Placeholder and error handling match the typed branches of this method.
            if (null != strategy && null != strategy.placeHolder) {
                if (strategy.placeHolder instanceof Integer) {
                    builder = builder.placeholder((Integer) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof Drawable) {
                    builder = builder.placeholder((Drawable) strategy.placeHolder);
                } else if (strategy.placeHolder instanceof String) {

                }
            }

            if (null != strategy && null != strategy.error) {
                if (strategy.error instanceof Integer) {
                    builder = builder.error((Integer) strategy.error);
                } else if (strategy.error instanceof Drawable) {
                    builder = builder.error((Drawable) strategy.error);
                }
            }

            // Caching and override run only for a non-null strategy; with a null strategy, Glide's
            // defaults stay in force.
            if (null != strategy) {
                builder = builder.diskCacheStrategy(toGlideDiskCacheStrategy(strategy.getDiskCacheStrategy())).skipMemoryCache(strategy.isSkipMemoryCache());
                if (strategy.isOverride()) {
                    builder = builder.override(strategy.getOverrideWidth(), strategy.getOverrideHeight());
                }
            }

            // As in the other branches, this listener is attached only for target types outside 1
            // to 3.
            if (null != strategy && null != strategy.getImageListener() && (strategy.getTargetType() < 1 || strategy.getTargetType() > 3)) {
                builder = builder.listener(new RequestListener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(null, model, null, null);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, model, null, null);
                        }
                        return false;
                    }
                });
            }

            // Type 1 with an ImageView: onLoadStarted is reported right away, before the request
            // starts, rather than from a target callback. into(ImageView) then lets Glide build
            // the target that suits the decoded resource.
            if (null != strategy && 1 == strategy.getTargetType()) {
                if (targetObj instanceof ImageView) {
                    if (null != strategy && null != strategy.getImageListener()) {
                        strategy.getImageListener().onLoadStarted(srcObj, null, null);
                    }

                    // No request listener is set above for this target type, so this one is the
                    // only one. It reports srcObj rather than Glide's model and clears the
                    // caller's listener after the first outcome.
                    builder.listener(new RequestListener() {
                                    // Returning false lets Glide put the error image into the view
                                    // after the listener is told.
                                    @Override
                                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                        if (null != strategy && null != strategy.getImageListener()) {
                                            strategy.getImageListener().onLoadFailed(null, srcObj, null, null);
                                        }
                                        strategy.setImageListener(null);

                                        if (srcObj instanceof String) {
                                            ProgressInterceptor.removeListener((String)srcObj);
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        if (null != strategy && null != strategy.getImageListener()) {
                                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                                        }
                                        strategy.setImageListener(null);

                                        if (srcObj instanceof String) {
                                            ProgressInterceptor.removeListener((String)srcObj);
                                        }
                                        return false;
                                    }
                                })
                            .into((ImageView) targetObj);
                } else {
                    final DrawableImageViewTarget drawableImageViewTarget = new DrawableImageViewTarget((ImageView) targetObj) {

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            if (null != strategy && null != strategy.getImageListener()) {
                                strategy.getImageListener().onLoadStarted(srcObj, null, null);
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            if (null != strategy && null != strategy.getImageListener()) {
                                strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                            }
                            strategy.setImageListener(null);

                            if (srcObj instanceof String) {
                                ProgressInterceptor.removeListener((String)srcObj);
                            }
                        }

                        @Override
                        public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> animation) {
                            super.onResourceReady(resource, animation);
                            if (null != strategy && null != strategy.getImageListener()) {
                                strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                            }
                            strategy.setImageListener(null);

                            if (srcObj instanceof String) {
                                ProgressInterceptor.removeListener((String)srcObj);
                            }
                        }

                    };

                    builder.into(drawableImageViewTarget);
                }

            } else if (null != strategy && 2 == strategy.getTargetType()) {
                // Type 2 in the generic branch: the target asks for the original size, reports
                // only to the listener and leaves the listener set afterwards.
                final SimpleTarget simpleTarget = new SimpleTarget() {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Object resource, GlideAnimation glideAnimation) {
                        // A bitmap result arrives as Glide's GlideBitmapDrawable and is rewrapped
                        // in a platform BitmapDrawable over the same Bitmap before the listener
                        // sees it. Other resources, such as a GifDrawable, pass through unchanged.
                        if (resource instanceof GlideBitmapDrawable) {
                            Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                            resource = new BitmapDrawable(bitmap);
                        }

                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                };
                builder.into(simpleTarget);
            } else if (null != strategy && 3 == strategy.getTargetType()) {
                // Type 3: as in the typed branches, the result goes only to the listener, which is
                // then cleared; the view itself is left untouched.
                final ViewTarget target = new ViewTarget<View, Drawable>((View)targetObj) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadStarted(srcObj, null, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onLoadFailed(errorDrawable, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }

                    @Override
                    public void onResourceReady(Drawable resource, GlideAnimation<? super Drawable> animation) {
                        if (null != strategy && null != strategy.getImageListener()) {
                            strategy.getImageListener().onResourceReady(resource, srcObj, null, null);
                        }
                        strategy.setImageListener(null);

                        if (srcObj instanceof String) {
                            ProgressInterceptor.removeListener((String)srcObj);
                        }
                    }
                };

                builder.into(target);
            }
        }
    }

    /**
     * True only when the object is a GifDrawable, for example the resource a GIF load hands to a
     * listener; null gives false.
     */
    @Override
    public boolean isGifDrawable(Object model) {
        return (model instanceof GifDrawable) ? true : false;
    }

    /**
     * Returns the GIF's first frame as a Bitmap, or null for null or for any object that is not a
     * GifDrawable.
     */
    @Override
    public Bitmap getFirstFrame(Object model) {
        if (null != model && model instanceof GifDrawable) {
            return ((GifDrawable) model).getFirstFrame();
        }
        return null;
    }

    /**
     * Downloads srcObj and blocks the calling thread until the file is in Glide's disk cache, then
     * returns it. Integer.MIN_VALUE for both sizes is Glide's original-size value, so no resizing
     * is requested. get() rethrows a failed download as ExecutionException and an interrupted wait
     * as InterruptedException. Glide rejects this blocking get() on the main thread, so callers
     * must run it on a background thread.
     */
    @Override
    public File getImageFile(Object contextTag, Object srcObj, Object targetObj, HsImageStrategy strategy) throws ExecutionException, InterruptedException {

        // Application needs no case of its own here, since it is a Context and reaches the last
        // test.
        RequestManager requestManager;
        if (contextTag instanceof FragmentActivity) {
            requestManager = Glide.with((FragmentActivity) contextTag);
        } else if (contextTag instanceof Activity) {
            requestManager = Glide.with((Activity) contextTag);
        } else if (contextTag instanceof Fragment) {
            requestManager = Glide.with((Fragment) contextTag);
        } else if (contextTag instanceof Context) {
            requestManager = Glide.with((Context) contextTag);
        } else {
            throw new IllegalStateException("context type must be one in FragmentActivity,Activity,Fragment,Context,View!");
        }

        File file = (File) requestManager.load(srcObj).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        return file;
    }




    /**
     * Builds the thumbnail request that stands in for a String placeholder, center-cropped. With
     * layout params of 120 by 80 it overrides the thumbnail to 120 by 80. With a width of
     * MATCH_PARENT (-1), or with no params at all, no override is set.
     */
    private DrawableRequestBuilder loadPlaceHolder(RequestManager requestManager, String placeHolder, View targetView) {
        DrawableRequestBuilder requestBuilder = requestManager.load(placeHolder).centerCrop();
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        if (null != layoutParams && layoutParams.width > 0 && layoutParams.height > 0) {
            requestBuilder = requestBuilder.override(layoutParams.width, layoutParams.height);
        }
        return requestBuilder;
    }

    /**
     * Maps the app's enum to Glide's: ALL to ALL, DATA to SOURCE (the original data), NONE to
     * NONE, and RESOURCE and AUTOMATIC to RESULT (the transformed result). RESULT is also returned
     * for any constant not listed. A null argument throws NullPointerException, as a switch on a
     * null enum does.
     */
    private DiskCacheStrategy toGlideDiskCacheStrategy(com.wellebex.gmubase.bean.imageAdapter.DiskCacheStrategy strategy) {
        DiskCacheStrategy finalStrategy = DiskCacheStrategy.RESULT;

        switch (strategy) {
            case ALL:
                finalStrategy = DiskCacheStrategy.ALL;
                break;
            case DATA:
                finalStrategy = DiskCacheStrategy.SOURCE;
                break;
            case NONE:
                finalStrategy = DiskCacheStrategy.NONE;
                break;
            case RESOURCE:
                finalStrategy = DiskCacheStrategy.RESULT;
                break;
            case AUTOMATIC:
                finalStrategy = DiskCacheStrategy.RESULT;
                break;
        }

        return finalStrategy;
    }

    /**
     * Maps image quality to a decode format: HIGH prefers ARGB_8888, LOW prefers the smaller
     * RGB_565, and DEFAULT or any unlisted value gives DecodeFormat.DEFAULT. A null argument
     * throws NullPointerException from the switch.
     */
    private DecodeFormat toDecodeFormat(HsImageQuality quality) {
        DecodeFormat finalFormat = DecodeFormat.DEFAULT;
        switch (quality) {
            case DEFAULT:
                finalFormat = DecodeFormat.DEFAULT;
                break;
            case HIGH:
                finalFormat = DecodeFormat.PREFER_ARGB_8888;
                break;
            case LOW:
                finalFormat = DecodeFormat.PREFER_RGB_565;
                break;
        }

        return finalFormat;
    }

}
