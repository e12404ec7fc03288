/*
 * Close-button listener for the mini app screen. It first tells the bridge's remote service that
 * the app is closing. In preview mode it then clears debug state and drops the app's page manager;
 * otherwise it hides the keyboard and sends the task to the background. Both paths end with the
 * exit animation.
 */
package com.wellebex.miniapp;

import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;

class LMASplashActivity5$3 implements View.OnClickListener {
    final LMASplashActivity5 this$0;

    LMASplashActivity5$3(LMASplashActivity5 lmaSplashActivity5) {
        this.this$0 = lmaSplashActivity5;
    }

    @Override
    public void onClick(View view) {
        try {
            // The close notice is skipped when there is no bridge or no remote service, and a
            // RemoteException is only logged, so the rest of the close still runs.
            if (!(this.this$0.jsBridge == null || this.this$0.jsBridge.getRemoteService() == null)) {
                this.this$0.jsBridge.getRemoteService().notifyClose();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (GmuManager.getInstance().getPreviewStatus()) {
            if (LMAJSCoreManager.getInstance().isDebugMode()) {
                LMAJSCoreManager.getInstance().setDebugKey(null);
                LMAJSCoreManager.getInstance().getDebugManager().setEnabled(false);
            }
            // Removing the manager keyed by miniAppKey from the map and then clearing its pages
            // discards this app's page stack for the preview session.
            XUIPageManager xuiPageManager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(this.this$0.miniAppKey);
            if (xuiPageManager != null) {
                xuiPageManager.clearAllPages();
            }
        } else {
            InputMethodManager imm = (InputMethodManager) this.this$0.getSystemService("input_method");
            if (imm != null) {
                imm.hideSoftInputFromWindow(this.this$0.getWindow().getDecorView().getWindowToken(), 0);
            }
            // The activity is not finished here; moveTaskToBack keeps the task and this activity
            // alive.
            this.this$0.moveTaskToBack(true);
        }
        this.this$0.overridePendingTransition(R.anim.hlma_miniapp_hold, R.anim.hlma_miniapp_exit);
    }
}
