package com.wellebex.gmubase.bean.imageAdapter;

/** What an image request decodes to: a drawable (the default), a bitmap or an animated GIF. */
public enum HsImageResourceType {
    DRAWABLE, BITMAP, GIF
}
