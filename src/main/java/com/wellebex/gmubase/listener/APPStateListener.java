package com.wellebex.gmubase.listener;

/** Told when the app becomes active (foreground) and inactive (background). */
public interface APPStateListener {
    void onActive();

    void onInActive();
}
