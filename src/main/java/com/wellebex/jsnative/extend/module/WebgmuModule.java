package com.wellebex.jsnative.extend.module;

import android.net.Uri;

import com.wellebex.gmubase.manager.GmuManager;

import org.apache.weex.annotation.JSMethod;
import org.apache.weex.common.WXModule;

public class WebgmuModule extends WXModule {

    @JSMethod(uiThread = true)
    public void openWebPage(String url) {
        // url is URL-encoded before being joined into the gmu query.
        GmuManager.getInstance().openGmu(mWXSDKInstance.getContext(), "gmu://web?startPage="+Uri.encode(url), null, null);
    }
}
