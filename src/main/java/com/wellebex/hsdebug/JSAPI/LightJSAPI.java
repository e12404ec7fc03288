/*
 * Handles a light-app preview request from the debug page: it pulls a download URL out of the
 * message and downloads the package into the app's private light_debug directory as control.zip.
 * It then unzips the package in place and reports success to JavaScript through the static plugin
 * callback, which setPluginCallback must have set beforehand.
 */
package com.wellebex.hsdebug.JSAPI;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.business.utils.DialogUtils;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.network.OkHttpUtils;
import com.wellebex.common.utils.Tool;
import com.wellebex.common.utils.ZipUtil;
import com.wellebex.gmubase.manager.HybridCore;

import java.io.File;

import org.json.JSONObject;

public class LightJSAPI {

    /**
     * Shared by all instances; if it is still null when a download finishes, the resulting
     * exception is caught by the inner catch and only printed.
     */
    private static IPluginCallback callback;
    /**
     * Kept across calls, so the staticServer key put on a successful preview stays in this object
     * for later calls.
     */
    JSONObject jsonData = new JSONObject();



    public static void setPluginCallback(IPluginCallback callback) {
        LightJSAPI.callback = callback;
    }

    //点击轻应用预览
    public void handlePreview(JSONObject data) {

        Log.e("hsdebug", "preview is call " + data);
        try {
            // The URL sits three levels deep at data.data.result; a missing key throws
            // JSONException, which the outer catch logs before any dialog is shown.
            final JSONObject msgData = data.getJSONObject("data");
            JSONObject param = msgData.getJSONObject("data");
            String result = param.getString("result");

            if (!TextUtils.isEmpty(result)) {
                Activity topAct = HybridCore.getInstance().getPageManager().getCurrentActivity();
                final Dialog dialog = DialogUtils.createWaitingDialog(topAct, "");
                dialog.show();
                String fileUrl = "fileUrl=";

                int markerIdx = result.indexOf(fileUrl);
                int startIdx = markerIdx < 0 ? 0 : markerIdx + fileUrl.length();
                int endIdx = result.length();
                result = result.substring(startIdx,endIdx);
                if(result.contains("&fileLength")){
                    result = result.substring(0,result.indexOf("&fileLength"));
                }

                Log.e("hsdebug", "url " + result);
                OkHttpUtils.download(result, HsConfiguration.getInstance().getContext().getFileStreamPath("light_debug").getPath(),
                        "control.zip", new OkHttpUtils.DownloadResultListener() {
                    @Override
                    public void onDownloadResult(String result, String fileName) {
                        // The dialog is dismissed first so it closes whether or not the download
                        // produced a result.
                        dialog.dismiss();
                        if (!TextUtils.isEmpty(result)) {
                            // Success is sent to JavaScript only when the download returned a
                            // non-empty result and the unzip step returned true.
                            if (unzipDebugPackage(HsConfiguration.getInstance().getContext(), fileName, result)) {
                                try {
                                    jsonData.put("staticServer","http");
                                    callback.sendSuccessInfoJavascript(jsonData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts zipName from the light_debug directory into that same directory, shows a toast
     * either way, and returns false only when ZipUtil throws.
     */
    final boolean unzipDebugPackage(Context context, String zipName, String unzipName) {
        //解压到 light_debug 目录下
        try {
            File file = context.getFileStreamPath("light_debug");
            String zipPath = file.getPath() + "/" + zipName;
            ZipUtil.getInstance().unzip(zipPath,
                    file.getPath());
            Tool.showToast("debug模式解压成功");
            return true;
        } catch (Exception e) {
            Tool.showToast("debug模式解压失败");
            e.printStackTrace();
        }
        return false;
    }

}
