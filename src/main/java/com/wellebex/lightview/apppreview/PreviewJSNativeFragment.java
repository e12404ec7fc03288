/*
 * Runs a preview page as a JS-native fragment and covers it with the jsn loading dialog until a
 * local LIGHTVIEV_PREVIEW_COMPLETE broadcast arrives. The receiver is registered before the dialog
 * is shown. When the broadcast comes, it closes the dialog and then unregisters itself. When
 * AppPreviewManager.debugServer is set, remote debugging is enabled once the view exists. On
 * destroy, debugging is disabled and the server is cleared.
 */
package com.wellebex.lightview.apppreview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.jsnative.CommonJsNativeFragment;
import com.wellebex.lightview.debug.DebugModule;

import org.apache.weex.WXEnvironment;
import org.apache.weex.WXSDKInstance;

/**
 * 扫码界面(jsn)
 */

public class PreviewJSNativeFragment extends CommonJsNativeFragment {

    /**
     * Non-null only while registered. Both registration and removal check it, so each runs at most
     * once per registration.
     */
    private BroadcastReceiver previewReceiver;

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The receiver is in place before the content view is built and the loading dialog
        // appears.
        createLoadFailedView();
        LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), "jsn");
        return super.onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        super.onViewCreated(instance, view);
        // Skipped when the Weex environment is already in remote debug mode, so debugging is not
        // enabled twice.
        if(!TextUtils.isEmpty(AppPreviewManager.debugServer) && !WXEnvironment.sRemoteDebugMode){
            DebugModule.enableDebug(true,AppPreviewManager.debugServer);
        }
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        super.onRenderSuccess(instance, width, height);
    }
    private class PreviewReceiver extends BroadcastReceiver{
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the preview-complete action is handled; it closes the loading dialog and
                // unregisters this receiver.
                if ("LIGHTVIEV_PREVIEW_COMPLETE".equals(intent.getAction())) {
                    LoadingDialog.dismissLoading();
                    updateObserveScreenShot();
            }
        }
    }

    private void updateObserveScreenShot() {
        if (previewReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewReceiver);
        }
        previewReceiver = null;
    }

    private void createLoadFailedView() {
        if (previewReceiver == null){
            previewReceiver = new PreviewReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("LIGHTVIEV_PREVIEW_COMPLETE");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hidden pages are keyed as in PreviewGMUActivity but with this fragment's class name, so
        // only this fragment's own entries are removed.
        if(getActivity() instanceof GMUActivity){
            Bundle[] gmuBundles = ((GMUActivity) getActivity()).mGmuBundles;
            if(gmuBundles != null){
                for(int i=0 ;i<gmuBundles.length;i++){
                    String title = gmuBundles[i].getString("bundle_key_gmu_title");
                    String key = this.getClass().getName()+"."+title+i;
                    HybridCore.getInstance().getPageManager().removeHiddenPage(key);
                }
            }
        }
        // Unregisters the receiver here too, in case the completion broadcast never arrived.
        updateObserveScreenShot();
        if(!TextUtils.isEmpty(AppPreviewManager.debugServer)){
            DebugModule.disableDebug();
            AppPreviewManager.debugServer = "";
        }
    }

    public static String isOfflinePackReady(){
        return "jsnative";
    }
}
