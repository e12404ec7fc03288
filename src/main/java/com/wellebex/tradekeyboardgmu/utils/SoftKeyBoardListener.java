/*
 * Detects the soft keyboard showing and hiding by checking the height of the window's visible
 * display frame on every global layout pass of the activity's decor view. attach creates an
 * instance, whose constructor registers the layout listener, and then sets the callback.
 */
package com.wellebex.tradekeyboardgmu.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyBoardListener {
    View decorView;

    int previousHeight;

    OnSoftKeyBoardChangeListener listener;

    public SoftKeyBoardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        int height = r.height();
                        // The first pass only records a baseline height. A drop of more than 200
                        // px counts as shown and a rise of more than 200 px counts as hidden, each
                        // passing the size of the change and moving the baseline. Smaller changes
                        // leave the baseline alone; for example, 1800 to 1000 reports shown with
                        // 800.
                        if (previousHeight == 0) {
                            previousHeight = height;
                            return;
                        }
                        if (previousHeight == height) {
                            return;
                        } else if (previousHeight - height > 200) {
                            if (listener != null) {
                                listener.onKeyboardShown(previousHeight - height);
                            }
                            previousHeight = height;
                            return;
                        } else if (height - previousHeight > 200) {
                            if (listener != null) {
                                listener.onKeyboardHidden(height - previousHeight);
                            }
                            previousHeight = height;
                            return;
                        } else {
                            return;
                        }
                    }
                });
    }

    /**
     * Private, so callers set the listener only through attach.
     */
    private void setListener(OnSoftKeyBoardChangeListener listener) {
        this.listener = listener;
    }

    public static void attach(Activity activity,
                              OnSoftKeyBoardChangeListener listener) {
        new SoftKeyBoardListener(activity).setListener(listener);
    }

    public interface OnSoftKeyBoardChangeListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden(int height);
    }
}
