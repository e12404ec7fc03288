/*
 * Lazily builds one shared manager and, on first request, one ImageAdapter that every later call
 * returns. Both getters are synchronized, so concurrent first calls still create a single
 * instance.
 */
package com.wellebex.gmubase.manager;

import com.wellebex.glide.hsadapter.ImageAdapter;
import com.wellebex.gmubase.Interface.IHsImgLoaderAdapter;

/** Hands out the app's image loader (the Glide one). */
public class ImageAdapterManager {
    private static ImageAdapterManager sInstance;
    private IHsImgLoaderAdapter mAdapter;

    public static synchronized ImageAdapterManager getInstance() {
        if (sInstance == null) sInstance = new ImageAdapterManager();
        return sInstance;
    }

    public synchronized IHsImgLoaderAdapter getIHsImgLoaderAdapter() {
        if (mAdapter == null) mAdapter = new ImageAdapter();
        return mAdapter;
    }
}
