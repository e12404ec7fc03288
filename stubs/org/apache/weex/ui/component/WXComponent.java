// Stand-in for the Weex SDK's WXComponent (no native renderer).
package org.apache.weex.ui.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.WXSDKManager;
import org.apache.weex.ui.action.BasicComponentData;

import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final WXVContainer mParent;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        mInstance = instance;
        mParent = parent;
        mBasicComponentData = basicComponentData;
        WXSDKManager.getInstance().getWXRenderManager().registerComponent(instance.getInstanceId(), getRef(), this);
    }

    protected T initComponentHostView(@NonNull Context context) {
        return null;
    }

    /** True when the property was taken; the stand-in's base takes none. */
    protected boolean setProperty(String key, Object param) {
        return false;
    }

    public final void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(getRef(), type, params);
    }

    public String getRef() {
        return mBasicComponentData.getRef();
    }

    public T getHostView() {
        // Weex's getHostView only returns the view that createView made earlier, while this stub
        // builds the view on its first call.
        if (mHost == null) {
            mHost = initComponentHostView(mInstance.getContext());
        }
        return mHost;
    }

    public void updateProperties(Map<String, Object> props) {
        getHostView();
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            setProperty(entry.getKey(), entry.getValue());
        }
    }
}
