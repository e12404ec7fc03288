// Stand-in for BindingX's Weex plugin WXBindingXModule (registered only; no native renderer).
package com.alibaba.android.bindingx.plugin.weex;

import org.apache.weex.common.WXModule;

public class WXBindingXModule extends WXModule {
}
