package com.wellebex.jsnative.extend.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.wellebex.gmubase.widget.LightWebView;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

/** "web": a web view showing its "src"; the webview module's loadWebUrl loads other addresses into it. */
public class WXWebEx extends WXComponent<LightWebView> {
    public WXWebEx(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected LightWebView initComponentHostView(@NonNull Context context) {
        return new LightWebView(context);
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        if (!"src".equals(key)) return super.setProperty(key, param);
        loadUrl(param == null ? null : param.toString(), true);
        return true;
    }

    /** Loads {@code url} when given and {@code load} is set; no address does nothing. */
    public void loadUrl(String url, boolean load) {
        if (load && !TextUtils.isEmpty(url)) getHostView().loadUrl(url);
    }
}
