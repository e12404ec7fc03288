package com.wellebex.common.utils;

import android.app.Activity;

import com.wellebex.common.config.HsConfiguration;

import java.io.File;

/** Where the light apps' configs are: on the light config server (param "light_config_server"), or in local files. */
public class LightUtils {
    /** The URL of a config given as "<app>.vhost.light.com/control/<name>". */
    public static String getConfigUrl(String href) {
        return HsConfiguration.getInstance().getParamConfig().getConfig("light_config_server") + "/" + href;
    }

    /** The local file of a config: files/light_config/<name>. */
    public static String getLocalConfigPath(Activity activity, String name) {
        return new File(activity.getFilesDir(), "light_config/" + name).getPath();
    }
}
