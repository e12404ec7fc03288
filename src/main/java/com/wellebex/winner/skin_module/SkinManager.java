package com.wellebex.winner.skin_module;

import android.graphics.Color;
import android.view.View;

import com.wellebex.common.config.HsConfiguration;

/** The app's skin, "day" or "night" (runtime value "skin_name"). */
public class SkinManager {
    private static final SkinManager sInstance = new SkinManager();

    public static SkinManager getInstance() {
        return sInstance;
    }

    public String getSkinName() {
        String name = HsConfiguration.getInstance().getRuntimeConfig().getValue("skin_name");
        return name == null ? "day" : name;
    }

    /** Gives the view the skin's background. */
    public void applySkinToView(View view) {
        view.setBackgroundColor("night".equals(getSkinName()) ? 0xFF1C1C22 : Color.WHITE);
    }
}
