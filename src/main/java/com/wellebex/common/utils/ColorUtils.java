/*
 * Gives fixed ARGB quote colours, with the limit backgrounds reusing rise and fall, and reads any
 * other colour from the app's resources.
 */
package com.wellebex.common.utils;

import android.graphics.Color;

import com.wellebex.common.config.HsConfiguration;

/** The quote colours: rise red, fall green. */
public class ColorUtils {
    public static int getRiseColor() {
        return 0xFFF71717;
    }

    public static int getFallColor() {
        return 0xFF1FB525;
    }

    public static int getFlatColor() {
        return 0xFF666666;
    }

    public static int getHighLimitBgColor() {
        return getRiseColor();
    }

    public static int getLowLimitBgColor() {
        return getFallColor();
    }

    public static int getPriceBgColor() {
        return Color.TRANSPARENT;
    }

    public static int getColor(int resId) {
        // Looks the id up in the app context's resources, so an unknown id throws
        // Resources.NotFoundException.
        return HsConfiguration.getInstance().getContext().getResources().getColor(resId);
    }
}
