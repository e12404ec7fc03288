package com.wellebex.gmubase.utils;

import android.graphics.Color;

/** Colours as text ("#RRGGBB", "#AARRGGBB" or a colour name) and back. */
public class ColorUtils {
    public static int getColor(String color) {
        return Color.parseColor(color);
    }

    public static String ToHexEncoding(int color) {
        return String.format("#%08X", color);
    }
}
