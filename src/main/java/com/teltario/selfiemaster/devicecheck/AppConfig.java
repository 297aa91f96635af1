package com.teltario.selfiemaster.devicecheck;

/**
 * The app's feature switches for this device, on top of the device quirks of
 * DeviceFeatureOverride. getFeatureEnabled() gates the optional live apps (Bigo Live).
 */
public class AppConfig extends DeviceFeatureOverride {
    protected static boolean beautyVideoSupported = true;

    private static AppConfig instance = null;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public boolean isBeautyVideoSupported() {
        return beautyVideoSupported;
    }
}
