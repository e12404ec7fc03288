package com.wellebex.gmubase;

import android.app.Application;

import com.wellebex.gmubase.manager.HybridCore;

/**
 * The app's Application: hands HybridCore the app Context as the process starts.
 */
public class HybridApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        HybridCore.getInstance().init(this);
    }
}
