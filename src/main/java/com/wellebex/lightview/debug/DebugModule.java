/*
 * Switches the Weex SDK's remote debugging on or off by writing WXEnvironment's static debug flags
 * and proxy URL and then reloading the engine with WXSDKEngine.reload(); disableDebug clears both
 * flags but leaves the previously set proxy URL in place.
 */
package com.wellebex.lightview.debug;

import android.util.Log;

import org.apache.weex.WXEnvironment;
import org.apache.weex.WXSDKEngine;

public class DebugModule {

    public static void enableDebug(boolean bRemoteDebugMode,String sRemoteDebugProxyUrl) {
        Log.d("hszmy", "setDebugService!" +
                "url=" + sRemoteDebugProxyUrl + "," +
                "debugmode=" + bRemoteDebugMode);

        WXEnvironment.sDebugServerConnectable = true;
        WXEnvironment.sRemoteDebugMode = bRemoteDebugMode;
        WXEnvironment.sRemoteDebugProxyUrl = sRemoteDebugProxyUrl;
        WXSDKEngine.reload();
    }

    public static void disableDebug(){
        WXEnvironment.sDebugServerConnectable = false;
        WXEnvironment.sRemoteDebugMode = false;
        WXSDKEngine.reload();
    }

}
