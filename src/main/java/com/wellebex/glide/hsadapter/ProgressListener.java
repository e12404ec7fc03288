package com.wellebex.glide.hsadapter;

/** Told how much of an image download has arrived, in percent. */
public interface ProgressListener {
    void onProgress2(int progressInPercentage);
}
