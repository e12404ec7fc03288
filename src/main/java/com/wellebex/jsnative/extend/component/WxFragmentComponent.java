/*
 * Gives its FrameLayout host a generated id, and when "src" is set opens that route through
 * GmuManager, passing the host's id as containerId. The opening is posted to the host view, so it
 * runs later on the UI thread.
 */
package com.wellebex.jsnative.extend.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.ResUtil;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;
import org.json.JSONObject;

/** "fragmentview": shows the native GMU page of its "src" (a gmu:// route) inside the Weex page. */
public class WxFragmentComponent extends WXComponent<FrameLayout> {
    private Context context;

    public WxFragmentComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        this.context = context;
        FrameLayout host = new FrameLayout(context);
        // The generated id is what gets passed as containerId, so the host must have it before any
        // src arrives.
        host.setId(ResUtil.generateId());
        return host;
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        // Other properties and a null src fall through to the default handling.
        if (!"src".equals(key) || param == null) return super.setProperty(key, param);
        final String url = param.toString();
        final FrameLayout host = getHostView();
        // Posting defers the open until the host view is attached, instead of running it while the
        // property is being set.
        host.post(new Runnable() {
            public void run() {
                try {
                    GmuManager.getInstance().openGmu(context, url, new JSONObject().put("containerId", host.getId()), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }
}
