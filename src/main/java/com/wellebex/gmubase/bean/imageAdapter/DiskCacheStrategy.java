package com.wellebex.gmubase.bean.imageAdapter;

/** What a loaded image keeps on disk: everything, the source data, nothing, the decoded result, or the loader's choice. */
public enum DiskCacheStrategy {
    ALL, DATA, NONE, RESOURCE, AUTOMATIC
}
