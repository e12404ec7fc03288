/*
 * Shows one full-screen, non-cancelable loading dialog at a time, held in static fields. Its image
 * is picked by preview type, and three dots are animated by a repeating ValueAnimator. show stores
 * the type, then shows the dialog, which runs onCreate to set the image and create the dots; the
 * animator then cycles which dot is dimmed. dismissLoading stops the animator, dismisses the
 * dialog and clears every static reference, so the next show starts over.
 */
package com.wellebex.lightview.apppreview;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wellebex.light.lightIn.apppreview.R;

/**
 * 加载动画页面
 */

public class LoadingDialog extends Dialog {
    /**
     * Non-null while a dialog is up. show does nothing in that case, so a second call with another
     * type keeps the first image.
     */
    private static LoadingDialog instance;
    private static ImageView loadingImage;
    private static String loadingType = "";

    public static void show(android.content.Context context,String type) {
        if(instance == null){
            instance = new LoadingDialog(context,R.style.loadDialog);
            // The type must be stored before show(), because show() triggers onCreate, which reads
            // it to pick the image.
            loadingType = type;
            instance.show();
            // Animates an int from 0 to 3 over 2 s and restarts forever. The values 0, 1 and 2 dim
            // dot 0, 1 and 2 while the other two are focused. The end value 3 matches no branch,
            // so the last pattern stays on screen.
            animator = ValueAnimator.ofInt(0,3).setDuration(2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int update = (int)animation.getAnimatedValue();
                    // dots is null before onCreate has run and after dismissLoading, so updates at
                    // those times change nothing.
                    if(dots != null){
                        if(update == 0){
                            dots[1].setImageResource(R.drawable.dot_focused);
                            dots[2].setImageResource(R.drawable.dot_focused);
                            dots[0].setImageResource(R.drawable.dot_normal);
                        }else if(update == 1){
                            dots[0].setImageResource(R.drawable.dot_focused);
                            dots[2].setImageResource(R.drawable.dot_focused);
                            dots[1].setImageResource(R.drawable.dot_normal);
                        }else if(update == 2){
                            dots[0].setImageResource(R.drawable.dot_focused);
                            dots[1].setImageResource(R.drawable.dot_focused);
                            dots[2].setImageResource(R.drawable.dot_normal);
                        }
                    }
                }
            });
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.start();
        }
    }

    private static ValueAnimator animator;
    public static void dismissLoading() {
        if(animator != null){
            // Removing the listeners and cancelling ends the infinite repeat, which would
            // otherwise keep running after the dialog closes.
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        if(instance != null){
            instance.dismiss();
            instance = null;
        }
        // Clearing the static views drops the references to the closed dialog's layout.
        loadingImage = null;
        dots = null;
    }

    public LoadingDialog(android.content.Context context) {
        super(context);
        setupDialog();
    }
    public LoadingDialog(android.content.Context context, int themeResId) {
        super(context, themeResId);
        setupDialog();
    }
    private void setupDialog() {
        // Neither outside touches nor the back key close the dialog; only dismissLoading does.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        // A transparent background and a full-size layout make the dialog cover the whole window.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingImage = (ImageView) findViewById(R.id.loading_image);
        // The online and offline variants of each type share one image. Any other type, including
        // the empty default, uses the app image.
        if("h5".equals(loadingType) ||"offline-h5".equals(loadingType))
        {
            loadingImage.setImageResource(R.drawable.loading_h5);
        }else if("jsn".equals(loadingType) ||"offline-jsn".equals(loadingType)){
            loadingImage.setImageResource(R.drawable.loading_jsn);
        }else if("lightweb".equals(loadingType) ||"offline-lightweb".equals(loadingType)){
            loadingImage.setImageResource(R.drawable.loading_lightweb);
        }else{
            loadingImage.setImageResource(R.drawable.loading_app);
        }

        // All three dots start dimmed until the first animator update.
        dots = new ImageView[3];
        dots[0] = (ImageView)findViewById(R.id.dot1);
        dots[0].setImageResource(R.drawable.dot_normal);
        dots[1] = (ImageView)findViewById(R.id.dot2);
        dots[1].setImageResource(R.drawable.dot_normal);
        dots[2] = (ImageView)findViewById(R.id.dot3);
        dots[2].setImageResource(R.drawable.dot_normal);
    }
    /**
     * Shared with the static animator listener; set in onCreate and cleared in dismissLoading.
     */
    static ImageView[] dots;
}
