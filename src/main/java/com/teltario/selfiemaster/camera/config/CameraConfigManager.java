/*
 * Keeps one process-wide ModelSpecificCameraConfig behind static getters. getInstance must be
 * called with a non-null context before any getter, because each getter dereferences instance
 * directly.
 */
package com.teltario.selfiemaster.camera.config;

import android.content.Context;

import com.teltario.selfiemaster.camera2.Size2;

import java.util.List;

public class CameraConfigManager {

    private static CameraConfigManager instance;
    private BaseCameraConfig config = null;

    private CameraConfigManager(Context context) {
        // Building the config runs applyDeviceSettings through ModelSpecificCameraConfig,
        // StandardCameraConfig and BaseCameraConfig.
        config = new ModelSpecificCameraConfig(context);
    }

    /**
     * The context is used only on the first call; once an instance exists, later calls return it
     * and ignore the argument, even when it is null.
     */
    public static CameraConfigManager getInstance(Context context) {
        if (instance == null) {
            if (context != null)
                instance = new CameraConfigManager(context);
            else
                throw new IllegalArgumentException("Context should not be null.");
        }
        return instance;
    }

    public static boolean isBeautyAvailable() {
        return instance.getConfig().isBeautyAvailable();
    }

    public static Size2 getPreviewSize() {
        return instance.getConfig().getPreviewSize();
    }

    public static boolean isSmartBeautyEnabled() {
        return instance.getConfig().isSmartBeautyEnabled();
    }

    public static boolean isSpecialDevice() {
        return instance.getConfig().isSpecialDevice();
    }

    public static List<String> getModelBlacklist() {
        return instance.getConfig().getModelBlacklist();
    }

    public static List<String> getDeviceBlacklist() {
        return instance.getConfig().getDeviceBlacklist();
    }

    public static boolean isFrontFlashEnabled() {
        return instance.getConfig().isFrontFlashEnabled();
    }

    BaseCameraConfig getConfig() {
        return config;
    }
}
