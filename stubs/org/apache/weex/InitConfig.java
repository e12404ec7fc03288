// Stand-in for the Weex SDK's InitConfig (no native renderer).
package org.apache.weex;

import org.apache.weex.adapter.IDrawableLoader;
import org.apache.weex.adapter.IWXImgLoaderAdapter;

/**
 * Stores both adapters but offers no getters, unlike Weex's InitConfig, which exposes them.
 */
public class InitConfig {
    private IWXImgLoaderAdapter imgAdapter;
    private IDrawableLoader drawableLoader;

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            config.imgAdapter = adapter;
            return this;
        }

        public Builder setDrawableLoader(IDrawableLoader loader) {
            config.drawableLoader = loader;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
