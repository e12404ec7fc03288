/*
 * Loads an optional splash listener by reflection and calls its hooks on each side of
 * super.onCreate and super.onDestroy, with null checks wherever it is absent; after creation it
 * opens the main route and closes itself.
 */
package com.wellebex.gmubase.widget;

import android.app.Activity;
import android.os.Bundle;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;

/**
 * The launcher: runs the app's splash listener (the class com.wellebex.splashlistener.MainClass) around
 * its own creation and destruction, then opens the main route and finishes.
 */
public class CommonSplashActivity extends Activity {
    public static final String SPLASH_LISTENER = "com.wellebex.splashlistener.MainClass";

    public interface ISplashListener {
        void beforeCreate();

        void afterCreate();

        void beforeDestroy();

        void afterDestroy();
    }

    private ISplashListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Needs a public no-argument constructor; a missing class, a failed construction or a
            // failed cast is only logged and leaves mListener null.
            mListener = (ISplashListener) Class.forName(SPLASH_LISTENER).newInstance();
        } catch (Exception e) {
            LogUtils.e("CommonSplashActivity", "no splash listener: " + e);
        }
        if (mListener != null) mListener.beforeCreate();
        super.onCreate(savedInstanceState);
        if (mListener != null) mListener.afterCreate();
        GmuManager.getInstance().openGmu(this, "gmu://main");
        // Finishing right away keeps the launcher out of the back stack and leads on to
        // onDestroy's hooks.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mListener != null) mListener.beforeDestroy();
        super.onDestroy();
        if (mListener != null) mListener.afterDestroy();
    }
}
