package com.wellebex.winner.factory;

import com.wellebex.business.processor.OpenAPIProcessor;
import com.wellebex.common.config.HsConfiguration;

/** Makes the open-API processors by name; "NativeData" answers the app's runtime values by key. */
public class OpenAPIFactory {
    public Object createAPI(String name) {
        if ("NativeData".equals(name)) {
            return new OpenAPIProcessor() {
                @Override
                public Object process(String key, Object arg) {
                    return HsConfiguration.getInstance().getRuntimeConfig().getValue(key);
                }
            };
        }
        return null;
    }
}
