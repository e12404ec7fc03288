/*
 * Lets Weex scripts show a short message, switch the hosting activity between landscape and
 * portrait, and start a scan on the current page, all on the UI thread. setLandscape casts the
 * Weex instance's context to an Activity, so that call assumes the instance is hosted by one. None
 * of the methods invokes its JSCallback.
 */
package com.wellebex.jsnative.extend.module;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.ToastDialog;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.CommonJsNativeFragment;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

public class SystemModule extends WXModule {

    @JSMethod(uiThread = true)
    public void showTip(String msg, JSCallback callback) {
        Log.d("SystemModule", "showTip message = " + msg);
        // If the manufacturer string is exactly "OPPO", the message goes through ToastDialog,
        // which is then set to dismiss itself after 1500 ms. Every other device gets a short
        // system Toast.
        if ("OPPO".equals(Build.MANUFACTURER)) {
            ToastDialog.show(mWXSDKInstance.getContext(), msg, false, null);

            ToastDialog.setAutoDismiss(true, 1500L);
        } else {
            Toast.makeText(mWXSDKInstance.getContext(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    @JSMethod(uiThread = true)
    public void setLandscape(boolean enable, JSCallback callback) {
        Log.d("SystemModule", "setLandscape landscape = " + enable);
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // Landscape also turns on immersive mode, which needs the activity to be a
        // PageBaseActivity. Switching back to portrait does not turn immersive mode off.
        if (enable) {
            ((PageBaseActivity)activity).setImmersiveMode(true);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The instance's forced-landscape flag follows enable in both directions, and it is set
        // after the orientation request.
        mWXSDKInstance.setIsForceLandScape(enable);
    }

    @JSMethod(uiThread = true)
    public void debugCurrentPage(JSCallback callback) {
        Log.d("SystemModule", "debug");
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // The scan starts only when the page manager's current page is a CommonJsNativeFragment;
        // for any other page the call does nothing.
        if(HybridCore.getInstance().getPageManager().getCurrentPage() instanceof CommonJsNativeFragment) {
            ((CommonJsNativeFragment)HybridCore.getInstance().getPageManager().getCurrentPage()).startScan();
        }
    }

}
