/*
 * Focusable popup menu that dims the screen behind it. Both constructors bind a click listener to
 * each listed child id; a click forwards the view to the item listener and then dismisses the
 * popup. showAtLocation adds a full-screen dim view to the window manager on the parent's token,
 * and dismiss removes it, so the dim layer is added on show and removed on dismiss.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MenuPopupWindow extends PopupWindow {
    private View contentView;
    private View dimView;
    protected Context context;
    /**
     * Called for any bound item before the popup dismisses; when null, clicks only dismiss.
     */
    OnItemClickListener onItemClickListener;
    /**
     * Ids of the child views that get click listeners; null binds none, and ids not found in
     * contentView are skipped.
     */
    private int[] viewIds;
    private WindowManager windowManager;

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public MenuPopupWindow(View contentView, int[] viewIds) {
        super(contentView);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.windowManager = (WindowManager) contentView.getContext().getSystemService("window");
        // Outside-touchable plus a non-null background drawable let a tap outside close the popup;
        // being focusable lets it take key events.
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
        this.viewIds = viewIds;
        bindClickListeners();
    }

    /**
     * Same setup as the first constructor, with an explicit width and height.
     */
    public MenuPopupWindow(View contentView, int width, int height, int[] viewIds) {
        super(contentView, width, height);
        this.contentView = contentView;
        this.context = contentView.getContext();
        this.windowManager = (WindowManager) contentView.getContext().getSystemService("window");
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
        this.viewIds = viewIds;
        bindClickListeners();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Any leftover dim view is removed first, so repeated calls through here never stack
        // overlays.
        removeDimView();
        addDimView(parent.getWindowToken());
        super.showAtLocation(parent, gravity, x, y);
    }

    private void bindClickListeners() {
        if (this.viewIds != null) {
            for (int id : this.viewIds) {
                View v = this.contentView.findViewById(id);
                if (v != null) {
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MenuPopupWindow.this.onItemClickListener != null) {
                                MenuPopupWindow.this.onItemClickListener.onItemClick(v);
                            }
                            MenuPopupWindow.this.dismiss();
                        }
                    });
                }
            }
        }
    }

    // Adds a full-screen translucent overlay behind the popup
    private void addDimView(IBinder token) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // A -1 width and height match the whole window, and the token ties the overlay to the
        // parent's window.
        p.width = -1;
        p.height = -1;
        p.format = -3;
        p.type = 1000;
        p.token = token;
        this.dimView = new View(this.context);
        this.dimView.setBackgroundColor(1711276032);
        this.dimView.setFitsSystemWindows(false);
        this.dimView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key code 4 is the back key: it removes only the dim view and consumes the event,
                // while other keys pass through.
                if (keyCode != 4) {
                    return false;
                }
                MenuPopupWindow.this.removeDimView();
                return true;
            }
        });
        this.windowManager.addView(this.dimView, p);
    }

    /**
     * The null check lets both the back key and dismiss call this without removing the view twice.
     */
    final void removeDimView() {
        if (this.dimView != null) {
            // removeViewImmediate detaches the view synchronously, so a new dim view can be added
            // right after.
            this.windowManager.removeViewImmediate(this.dimView);
            this.dimView = null;
        }
    }

    @Override
    public void dismiss() {
        // The dim view is removed before the popup closes, so dismissing this way does not leave
        // the overlay behind.
        removeDimView();
        super.dismiss();
    }
}
