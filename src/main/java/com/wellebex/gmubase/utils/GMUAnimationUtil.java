/*
 * Turns each name(args) group of a transform string into one Android animation and plays them
 * together over 300 ms. Scale and rotate pivot on the view's centre. Groups with unknown names are
 * matched but add nothing.
 */
package com.wellebex.gmubase.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds a tab button's animation from a CSS-like transform, e.g. "scale(1.2) rotate(360deg) translate(0,-6)". */
public class GMUAnimationUtil {
    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\(([^)]*)\\)");

    /** The animation of {@code transform}, or null when it names no known function. */
    public static Animation parse(String transform) {
        AnimationSet set = new AnimationSet(true);
        Matcher m = FUNCTION.matcher(transform == null ? "" : transform);
        try {
            while (m.find()) {
                // Keeps only digits, dots, commas and minus signs, so "360deg" becomes "360" and
                // "0, -6" becomes "0,-6". A single argument is reused for the second axis.
                String[] v = m.group(2).replaceAll("[^0-9.,\\-]", "").split(",");
                float a = Float.parseFloat(v[0]);
                float b = v.length > 1 ? Float.parseFloat(v[1]) : a;
                if ("scale".equals(m.group(1))) {
                    // Scales from normal size to the given factors, so scale(1.2) grows to 120% on
                    // both axes.
                    set.addAnimation(new ScaleAnimation(1, a, 1, b, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                } else if ("rotate".equals(m.group(1))) {
                    set.addAnimation(new RotateAnimation(0, a, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
                } else if ("translate".equals(m.group(1))) {
                    // With one argument, translate moves along x only, so the second value falls
                    // back to 0 rather than reusing the first.
                    set.addAnimation(new TranslateAnimation(0, a, 0, v.length > 1 ? b : 0));
                }
            }
        } catch (NumberFormatException e) {
            // Any unparsable number, such as the empty argument of "scale()", drops the whole
            // animation, not just that group.
            return null;
        }
        if (set.getAnimations().isEmpty()) return null;
        set.setDuration(300);
        return set;
    }
}
