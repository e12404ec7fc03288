package com.wellebex.lightview.apppreview;

/**
 * The preview mode's state as the floating exit button reports it.
 */
public class AppPreviewActivity {

    /** Called with false when a preview shows its exit button, with true when the user leaves it: the preview stops. */
    public static void onAppPreivewExit(boolean exit) {
        if (exit) AppPreviewManager.stopPreview();
    }
}
