package com.wellebex.common.utils;

import android.content.Context;

import com.wellebex.gmubase.manager.AppConfig;

/** The device's id: made once and kept by the app (AppConfig). */
public class DeviceUuidFactory {
    private static final DeviceUuidFactory sInstance = new DeviceUuidFactory();

    public static DeviceUuidFactory getInstance(Context context) {
        return sInstance;
    }

    public String getDeviceUuid() {
        return AppConfig.getDeviceUUID();
    }
}
