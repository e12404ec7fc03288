/*
 * A Weex component backed by an empty plain View, whose one JS method returns an object holding
 * the component's ref.
 */
package com.wellebex.jsnative.extend.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

/** "synccomponent": a component whose method answers JS synchronously (off the UI thread). */
public class WXComponentSyncTest extends WXComponent<View> {
    public WXComponentSyncTest(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return new View(context);
    }

    /**
     * uiThread false makes Weex call the method off the UI thread, so its return value goes
     * straight back to the JS caller instead of through a callback.
     */
    @JSMethod(uiThread = false)
    public JSONObject testSyncCall() {
        JSONObject result = new JSONObject();
        result.put("ref", getRef());
        return result;
    }
}
