package com.wellebex.gmubase.bean.imageAdapter;

/** How an image is scaled into its view; DEFAULT leaves the loader's own. */
public enum ScaleStrategy {
    DEFAULT, CENTER_CROP, FIT_CENTER
}
