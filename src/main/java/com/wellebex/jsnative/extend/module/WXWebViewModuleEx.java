/*
 * Adds a loadWebUrl method to the Weex web view module. It finds the component whose ref is given
 * in the param map and, if that component is a WXWebEx, tells it to load.
 */
package com.wellebex.jsnative.extend.module;

import android.text.TextUtils;

import com.wellebex.jsnative.extend.component.WXWebEx;

import java.util.Map;

import org.apache.weex.WXSDKManager;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.module.WXWebViewModule;

public class WXWebViewModuleEx extends WXWebViewModule {

    @JSMethod
    public void loadWebUrl(Map param,boolean test) {
        String ref = "";
        if (param != null) {
            if (param.containsKey("ref")) {
                ref = (String) param.get("ref");
            }
        }
        // When param is null or has no ref, the lookup uses an empty ref.
        WXComponent component = WXSDKManager.getInstance().getWXRenderManager().getWXComponent(mWXSDKInstance.getInstanceId(), ref);
        if (component instanceof WXWebEx) {
            if (param != null) {
                if (param.containsKey("url")) {
                    String url = (String) param.get("url");
                    // A non-empty url is loaded only when test is true. The loadUrl(null, test)
                    // call below runs whenever the component is a WXWebEx, including after a URL
                    // was loaded.
                    if (!TextUtils.isEmpty(url) && test) {
                        ((WXWebEx)component).loadUrl(url, test);
                    }
                }
            }
            ((WXWebEx)component).loadUrl(null, test);
        }
    }

}
