/*
 * Builds a full-screen white splash that centres a vertical column, a 64dp logo above a 28dp ring,
 * and spins the ring on demand. startLoading starts an endless rotation of the ring and
 * stopLoading clears it. The getters expose the logo, the column and the ring so callers can
 * animate them separately.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The mini app's splash: its logo with a spinning ring beneath, on a white page.
 */
public class LMALoadingView extends RelativeLayout {
    private final LinearLayout loadingContainer;
    private final ImageView logoView;
    private final ImageView animatedView;

    public LMALoadingView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Being clickable, the splash takes taps itself, so they do not reach the views it covers.
        setClickable(true);
        // Sizes are dp times density, cast down to whole pixels; at density 3.0 the logo is 192px
        // square and the ring 84px, with a 72px gap above it.
        float density = getResources().getDisplayMetrics().density;
        loadingContainer = new LinearLayout(context);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        logoView = new ImageView(context);
        logoView.setImageResource(R.drawable.hlma_about_icon);
        loadingContainer.addView(logoView, new LinearLayout.LayoutParams((int) (64 * density), (int) (64 * density)));
        animatedView = new ImageView(context);
        animatedView.setImageResource(R.drawable.hlma_loading_ring);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (28 * density), (int) (28 * density));
        lp.topMargin = (int) (24 * density);
        loadingContainer.addView(animatedView, lp);
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.addRule(CENTER_IN_PARENT);
        addView(loadingContainer, containerParams);
    }

    public void startLoading() {
        // The pivot is half the ring's own width and height, so it turns in place around its
        // centre.
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setInterpolator(new LinearInterpolator());
        // With INFINITE repeats the spin never ends on its own: one linear turn per 1000ms until
        // stopLoading.
        spin.setRepeatCount(Animation.INFINITE);
        spin.setDuration(1000);
        animatedView.startAnimation(spin);
    }

    public void stopLoading() {
        // Clearing the animation drops the rotation, so the ring is drawn unrotated again.
        animatedView.clearAnimation();
    }

    public ImageView getLogoView() {
        return logoView;
    }

    public View getLoadingContainer() {
        return loadingContainer;
    }

    public View getAnimatedView() {
        return animatedView;
    }
}
