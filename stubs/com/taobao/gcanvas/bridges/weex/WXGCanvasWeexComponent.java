// Stand-in for GCanvas's Weex bridge WXGCanvasWeexComponent (registered only; no native renderer).
package com.taobao.gcanvas.bridges.weex;

import android.view.View;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

public class WXGCanvasWeexComponent extends WXComponent<View> {
    public WXGCanvasWeexComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }
}
