// Stand-in for the Weex SDK's WXWebViewModule (no native renderer).
package org.apache.weex.ui.module;

import org.apache.weex.common.WXModule;

public class WXWebViewModule extends WXModule {
}
