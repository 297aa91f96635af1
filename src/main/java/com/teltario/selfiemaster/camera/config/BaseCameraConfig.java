/*
 * Holds device-dependent camera settings in static fields shared by every instance. The
 * constructor runs the overridable applyDeviceSettings, so a subclass override runs before the
 * subclass constructor body. This class sets the preview size to 3280x2460 and marks two device
 * configs as special; the blacklists are not assigned here.
 */
package com.teltario.selfiemaster.camera.config;

import android.content.Context;

import com.teltario.selfiemaster.camera2.Size2;
import com.teltario.selfiemaster.beautylive.AppUtils;

import java.util.List;

/**
 * Camera settings that depend on the device model.<br>
 * Subclasses add further model-specific values.<br>
 */
public class BaseCameraConfig {
    protected static List<String> modelBlacklist;
    protected static List<String> deviceBlacklist;
    private static boolean smartBeautyEnabled = false;
    /**
     * This default is replaced as soon as any config is constructed.
     */
    private static Size2 previewSize = new Size2(1920, 1080);
    private static boolean specialDevice = false;

    BaseCameraConfig(Context context) {
        init(context);
    }

    public boolean isBeautyAvailable() {
        return false;
    }

    public Size2 getPreviewSize() {
        return previewSize;
    }

    void init(Context context) {
        applyDeviceSettings(context);
    }

    protected void applyDeviceSettings(Context context) {
        previewSize = new Size2(3280, 2460);

        switch (AppUtils.getConfigInstance()) {
            case O_ZD553KL:
            case D_ZD552KL:
                // The flag is static and never reset, so once set it stays true for the whole
                // process.
                specialDevice = true;
                break;
            default:
                break;
        }
    }

    public boolean isSmartBeautyEnabled() {
        return smartBeautyEnabled;
    }

    public boolean isSpecialDevice() {
        return specialDevice;
    }

    public List<String> getModelBlacklist() {
        return modelBlacklist;
    }

    public List<String> getDeviceBlacklist() {
        return deviceBlacklist;
    }

    public boolean isFrontFlashEnabled() {
        return false;
    }
}
