/*
 * Finds the component by ref within this instance through the render manager, scrolls its host
 * view and reports whether a view was found.
 */
package com.wellebex.jsnative.extend.module;

import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.weex.WXSDKManager;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.apache.weex.ui.component.WXComponent;

/** "scrollerview": scrollTo {ref, x, y} scrolls the component's view to the offset (in px); answers {result}. */
public class ScrollViewModule extends WXModule {

    @JSMethod(uiThread = true)
    public void scrollTo(String param, JSCallback callback) {
        JSONObject options = JSON.parseObject(param);
        // A missing param, an unknown ref or a component without a host view all end in the error
        // result.
        WXComponent component = options == null ? null
                : WXSDKManager.getInstance().getWXRenderManager().getWXComponent(mWXSDKInstance.getInstanceId(), options.getString("ref"));
        View view = component == null ? null : component.getHostView();
        // getIntValue reads a missing x or y as 0, so {ref} alone scrolls to the top left.
        if (view != null) view.scrollTo(options.getIntValue("x"), options.getIntValue("y"));
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("result", view != null ? "success" : "error");
            // The callback receives an object rather than a string, e.g. {result:"success"}.
            callback.invoke(result);
        }
    }
}
