package com.wellebex.jsnative.extend.module;

import com.wellebex.gmubase.manager.GmuManager;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXModule;

public class WebgmuModule extends WXModule {

    @JSMethod(uiThread = true)
    public void openWebPage(String url) {
        // Unlike openJsNativePage, url is joined into the gmu query without URL-encoding.
        GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://web?startPage="+url, null, null);
    }
}
