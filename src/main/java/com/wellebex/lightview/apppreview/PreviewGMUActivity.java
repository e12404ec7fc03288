/*
 * Hosts the scan page as a GMU activity. It closes any loading dialog on create and empties page
 * history on every resume. On destroy it removes its hidden pages and, if a debug server was set,
 * turns off remote debugging and clears the server.
 */
package com.wellebex.lightview.apppreview;

import android.os.Bundle;
import android.text.TextUtils;

import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.lightview.debug.DebugModule;

/**
 * 扫码界面
 */

public class PreviewGMUActivity extends GMUActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadingDialog.dismissLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        HybridCore.getInstance().getPageManager().getHistory().clear();
    }

    @Override
    protected void onDestroy() {
        if(mGmuBundles != null){
            for(int i=0 ;i<mGmuBundles.length;i++){
                String title = mGmuBundles[i].getString("bundle_key_gmu_title");
                // A key is the class name, the title and the index joined together. For example, a
                // bundle titled Home at index 0 gives this class's full name followed by ".Home0".
                String key = this.getClass().getName()+"."+title+i;
                HybridCore.getInstance().getPageManager().removeHiddenPage(key);
            }
        }
        if(!TextUtils.isEmpty(AppPreviewManager.debugServer)){
            DebugModule.disableDebug();
            AppPreviewManager.debugServer = "";
        }
        super.onDestroy();
    }

    public static String getGMUName(){
        return "main";
    }
}
