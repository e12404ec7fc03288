/*
 * Checks that enabling remote debugging sets both WXEnvironment debug switches and stores the
 * given proxy URL, and that disabling clears both switches. Each of the two calls is expected to
 * raise one local "js_framework_reload" broadcast, which the registered receiver counts. The main
 * looper is idled after each call so that the broadcast is delivered before the switches are read.
 */
package com.wellebex.lightview.debug;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.wellebex.jsnative.JsNativeManager;

import org.apache.weex.WXEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DebugModuleTest {
    private int reloads;

    /**
     * Packs both switches and the reload count into one string, so one assertion checks all three:
     * "true true 1" after enabling and "false false 2" after disabling.
     */
    private String switches() {
        return WXEnvironment.sDebugServerConnectable + " " + WXEnvironment.sRemoteDebugMode + " " + reloads;
    }

    @Test
    public void enableAndDisableSwitchRemoteDebugAndReload() {
        Application app = RuntimeEnvironment.getApplication();
        JsNativeManager.getInstance().init(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads++;
            }
        }, new IntentFilter("js_framework_reload"));
        DebugModule.enableDebug(true, "ws://127.0.0.1:8088/debugProxy/native");
        ShadowLooper.idleMainLooper();
        assertEquals("true true 1", switches());
        assertEquals("ws://127.0.0.1:8088/debugProxy/native", WXEnvironment.sRemoteDebugProxyUrl);
        DebugModule.disableDebug();
        ShadowLooper.idleMainLooper();
        assertEquals("false false 2", switches());
    }
}
