/*
 * Shows a draggable floating button in a system overlay window during app preview and lets the
 * user leave preview from it. show2 inflates the view, adds it through the WindowManager and wires
 * dragging. It also registers app state callbacks that hide the button on deactivation and show it
 * again on activation. The static shown flag stops a second show2 from adding another view until
 * hide removes the current one. Tapping the button opens a confirmation dialog; confirming ends
 * preview, reloads the GMU file and calls hide.
 */
package com.wellebex.lightview.apppreview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.dialog.NormalDialog;

/**
 * 保证扫一扫的全局 悬浮按钮 正常工作。
 *
 */

public class FabUtil {

    private static final String TAG = "FabUtil";

    private static Context hostContext;
    private static Context appContext;
    private static View fabWindowView;
    /**
     * True from the start of show2 until hide succeeds. Both the show guard and the state
     * callbacks read it.
     */
    public static Boolean shown = false;
    static WindowManager windowManager;

    /**
     * The overlay view currently added to the window manager, or null once hidden.
     */
    static View fabView;

    public static void show2(final Context hostContext) {
        if(shown){
            Log.i(TAG, "return cause already shown");
            return;
        }
        // Set before any other work, so a repeated call returns early.
        shown = true;
        Log.i(TAG, "showPopupWindow");
        AppPreviewActivity.onAppPreivewExit(false);
        FabUtil.hostContext = hostContext;

        // The window manager comes from the application context, while the view is inflated with
        // the host context.
        FabUtil.appContext = hostContext.getApplicationContext();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);


        fabView = createFabView(hostContext);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if ("OnePlus".equals(Build.MANUFACTURER)) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key input keeps going to the app window underneath while the button
        // floats over it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With left-top gravity, x and y are pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;

        //初始化位置
        int windowWidth = windowManager.getDefaultDisplay().getWidth();
        int windowHeight = windowManager.getDefaultDisplay().getHeight();
        // The button starts 110 dp right of the midline and 120 dp above the bottom. fabView has
        // not been laid out yet, so its height is 0 here. Example: on a 1080×1920 display where
        // dip2px gives 330 and 360, the button starts at (870, 1560).
        params.x = windowWidth / 2 + GmuUtils.dip2px(hostContext, 110);
        params.y = windowHeight - fabView.getHeight() - GmuUtils.dip2px(hostContext, 120);

        // Adding the view is what makes it visible; hide later removes this same view.
        windowManager.addView(fabView, params);

        //悬浮可移动按钮
        ImageView fabIcon = (ImageView) fabView.findViewById(R.id.fab_icon);
        // Movement below the touch slop counts as a tap. For example, with a 24 px slop a 10 px
        // wobble still lets the click open the exit dialog.
        final int touchSlop = ViewConfiguration.get(hostContext).getScaledTouchSlop();
        fabIcon.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press starts a fresh gesture and clears the drag state left by the previous
                // one.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragged = false;
                } else if (Math.abs(event.getRawX() - downX) > touchSlop
                        || Math.abs(event.getRawY() - downY) > touchSlop) {
                    dragged = true;
                }
                // This centres the button under the finger, shifted 40 px up. Returning false lets
                // the icon's click listener fire unless the button was dragged.
                params.x = (int) event.getRawX() - fabView.getWidth() / 2;
                params.y = (int) event.getRawY() - fabView.getHeight() / 2 - 40;
                windowManager.updateViewLayout(fabView, params);
                return event.getAction() == MotionEvent.ACTION_UP && dragged;
            }
        });

        // A new callback is registered on every show2. After hide, their checks on shown and
        // fabView make the older callbacks do nothing.
        HybridCore.getInstance().registerAppStateCallbacks(new HybridCore.IAppStateCallback() {
            @Override
            public void onActivated() {
                // show
                if (shown && fabView != null) {
                    fabView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDeactivated() {
                // hide
                if (shown && fabView != null) {
                    fabView.setVisibility(View.GONE);
                }
            }
        });
        Log.i(TAG, "add view");
    }

    public static void hide() {
        Log.i(TAG, "hide "+shown+", "+fabView);
        // Acts only when a view is present, so a repeated hide does nothing.
        if (shown && fabView != null) {
            Log.i(TAG, "hidePopupWindow");
            windowManager.removeView(fabView);
            fabView = null;
            FabUtil.hostContext = null;
            // Resetting shown lets the next show2 build and add a new view.
            shown = false;
        }
    }

    static void showExitDialog() {
        // The dialog is attached to the current page activity, not to the stored host context.
        NormalDialog.Builder builder = new NormalDialog.Builder(HybridCore.getInstance().getPageManager().getCurrentActivity(), true);
        builder.setTitle("");
        builder.setMessage("将退出预览模式");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Confirming dismisses the dialog, ends preview, reloads the GMU file with null
                // and leaves the new-app state. The button is removed last.
                dialog.dismiss();
                AppPreviewActivity.onAppPreivewExit(true);
                GmuManager.getInstance().reloadGMUfile(null);
                HybridCore.getInstance().getPageManager().exitNewAppStatus();
                hide();

            }
        });
        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        NormalDialog dialog = builder.create();
        dialog.show();
    }
    private static View createFabView(Context hostContext) {
        Log.i(TAG, "setUp view");
        // Inflated with no parent because the view becomes the root of its own overlay window.
        View fabView = LayoutInflater.from(hostContext).inflate(R.layout.fab_window_layout, null);

        ImageView okView = ((ImageView) fabView.findViewById(R.id.fab_icon));
        // The same icon gets the drag listener in show2; a tap here opens the exit dialog.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG,"ok on click");
                showExitDialog();
            }
        });

        return fabView;
    }
}
