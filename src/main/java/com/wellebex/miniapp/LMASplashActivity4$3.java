/*
 * Click handler that closes the mini app's screen. It first tells the bridge's remote service
 * about the close. In preview mode it then turns off debugging and discards the mini app's page
 * manager. Outside preview it hides the soft keyboard and sends the task to the background rather
 * than finishing the activity. Both paths end with the same hold-and-exit transition.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;

class LMASplashActivity4$3 implements View.OnClickListener {
    final LMASplashActivity4 activity;

    LMASplashActivity4$3(LMASplashActivity4 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm;
        // A RemoteException from the remote service is only logged, so the close goes on
        // regardless.
        try {
            if(this.activity.jsBridge != null && this.activity.jsBridge.getRemoteService() != null) {
                this.activity.jsBridge.getRemoteService().notifyClose();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if(GmuManager.getInstance().getPreviewStatus()) {
            // Debug state is cleared only in preview mode, and only when the core manager reports
            // debug mode.
            if(LMAJSCoreManager.getInstance().isDebugMode()) {
                LMAJSCoreManager.getInstance().setDebugKey(null);
                LMAJSCoreManager.getInstance().getDebugManager().setDebugging(false);
            }

            // Removing by miniAppKey takes the manager out of the shared map before its pages are
            // cleared; a null result means none was registered.
            XUIPageManager pageManager = (XUIPageManager)HybridCore.getInstance().getMiniAppPageManagers().remove(this.activity.miniAppKey);
            if(pageManager != null) {
                pageManager.clearAllPages();
            }
        } else {
            // The keyboard is hidden using the decor view's window token, so the hide applies to
            // this activity's window.
            imm = (InputMethodManager)this.activity.getSystemService("input_method");
            if(imm != null) {
                imm.hideSoftInputFromWindow(this.activity.getWindow().getDecorView().getWindowToken(), 0);
            }

            // Passing true moves the task back even when this activity is not the task's root.
            this.activity.moveTaskToBack(true);
        }

        this.activity.overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
    }
}
