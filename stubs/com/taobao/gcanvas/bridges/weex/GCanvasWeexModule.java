// Stand-in for GCanvas's Weex bridge GCanvasWeexModule (registered only; no native renderer).
package com.taobao.gcanvas.bridges.weex;

import org.apache.weex.common.WXModule;

public class GCanvasWeexModule extends WXModule {
}
