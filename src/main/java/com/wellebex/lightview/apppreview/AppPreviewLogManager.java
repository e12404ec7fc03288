/*
 * Records logs for a preview session. startLog creates a log group in the storage manager and
 * publishes its id and the app id as global config. saveLog writes each entry to the group whose
 * id it reads back from that config. stopLog blanks both values, so later saveLog calls write
 * nothing. One lazily created instance is shared through getInstance, guarded by a lock.
 */
package com.wellebex.lightview.apppreview;

import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.Interface.IAppPreviewLogManager;
import com.wellebex.gmubase.Interface.ILightStorageManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.lightview.monitor.MonitorManager;
import com.wellebex.miniapp.LMASplashActivity;

import java.util.HashMap;
import java.util.Map;

public class AppPreviewLogManager extends IAppPreviewLogManager {
    private static AppPreviewLogManager iLogManager = null;
    private final static Object lock = new Object();
    public AppPreviewLogManager(){
        // Creating this manager also brings the MonitorManager singleton into existence.
        MonitorManager.getInstance();
    }
    public static AppPreviewLogManager getInstance(){
        // The lock makes concurrent first calls create only one instance.
        synchronized (lock) {
            if (iLogManager == null) {
                iLogManager = new AppPreviewLogManager();
            }
            return iLogManager;
        }
    }

    /**
     * 保存日志
     * @param type           日志类型
     * @param state          日志状态
     * @param displayContent 页面展示状态
     * @param extend         拓展字段
     */
    @Override
    public void saveLog(String type, String state, String displayContent, String extend) {
        // Entries are dropped when there is no current activity or no current page.
        if(HybridCore.getInstance().getPageManager().getCurrentActivity() == null || HybridCore.getInstance().getPageManager().getCurrentPage() == null){
            return ;
        }
        // getClass().toString() gives "class " plus the full name, so any activity whose name
        // contains FeedbackActivity is skipped.
        if(HybridCore.getInstance().getPageManager().getCurrentPage() instanceof PreviewCollectFragment
                ||HybridCore.getInstance().getPageManager().getCurrentActivity().getClass().toString().contains("FeedbackActivity")){
            //扫一扫页面的日志忽略
            return ;
        }
        // A splash activity opened with the noPreviewPage input parameter also produces no log
        // entries.
        if(HybridCore.getInstance().getPageManager().getCurrentActivity() instanceof LMASplashActivity){
        	if(((LMASplashActivity)HybridCore.getInstance().getPageManager().getCurrentActivity()).getGMUInputParam().has("noPreviewPage")){
        		return;
        	}
        }
        // Writing needs preview mode to be on and a non-empty LVP_PreviewId. After stopLog stores
        // "" there, the isEmpty check blocks every write.
        if (GmuManager.getInstance().getPreviewStatus()) {
            if(HybridCore.getLightStorageManager() != null){
                String previewId = HybridCore.getInstance().readConfig("LVP_PreviewId", ILightStorageManager.Scope_type.Component_global,null);
                if(!TextUtils.isEmpty(previewId)){
                    HybridCore.getLightStorageManager().saveLog(previewId, type, state, displayContent, extend);
                }
            }
        }
    }

    /**
     * Stores both values in one insertAll4global call. The url slot receives whatever the caller
     * passes, and startLog fills it with the app id.
     */
    private void saveGlobalPreviewInfo(String previewId,String url){
        if (HybridCore.getLightStorageManager() != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("LVP_PreviewId", previewId);
            map.put("LVP_PreviewUrl", url);
            HybridCore.getLightStorageManager().insertAll4global(map);
        }
    }

    /**
     * 开始log日志，创建log组
     */
    public String startLog(String appId, String rtExtend) {
        // Stays empty when there is no storage manager; in that case no group is created and
        // nothing is published.
        String previewId = "";
        if (HybridCore.getLightStorageManager() != null) {
            // The run time is the current epoch milliseconds written as a decimal string.
            String runTime = System.currentTimeMillis() + "";
            previewId = HybridCore.getLightStorageManager().saveLogGroup(appId, rtExtend, runTime);
            saveGlobalPreviewInfo(previewId,appId);
        }
        Log.d("AppPreviewLogManager", "startLog " + previewId);
        return previewId;
    }

    /**
     * 关闭log日志
     */
    public void stopLog() {
        saveGlobalPreviewInfo("","");
        Log.d("AppPreviewLogManager", "stopLog ");
    }
}
