package com.wellebex.jsnative.extend.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;

import java.net.URLEncoder;

/** "navigator": push {url} opens the bundle as a new JsNative page, pop closes the current page; answers WX_SUCCESS or WX_FAILED. */
public class NavigatorModule extends WXModule {

    @JSMethod(uiThread = true)
    public void push(String param, JSCallback callback) {
        JSONObject options = JSON.parseObject(param);
        String url = options == null ? null : options.getString("url");
        // A missing param or url gives -1 without opening anything; an openGmu result of 0 counts
        // as success and any other value as failure. encode without a charset uses the platform
        // default encoding.
        int ret = url == null ? -1 : GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://jsnative?startPage=" + URLEncoder.encode(url), null, null);
        if (callback != null) callback.invoke(ret == 0 ? "WX_SUCCESS" : "WX_FAILED");
    }

    @JSMethod(uiThread = true)
    public void pop(String param, JSCallback callback) {
        // pop always reports success, whatever back did.
        HybridCore.getInstance().getPageManager().back();
        if (callback != null) callback.invoke("WX_SUCCESS");
    }
}
