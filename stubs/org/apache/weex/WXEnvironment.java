// Stand-in for the Weex SDK's WXEnvironment (no native renderer).
package org.apache.weex;

import android.app.Application;

public class WXEnvironment {
    public static boolean sRemoteDebugMode = false;
    public static boolean sDebugServerConnectable = false;
    public static String sRemoteDebugProxyUrl = "";
    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
