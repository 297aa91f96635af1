/*
 * Adds a front-flash setting on top of the standard config, enabled for the D_ZS620KL and
 * D_ZS600KL config instances; CameraActivity uses it to pick its layout and controller.
 */
package com.teltario.selfiemaster.camera.config;

import android.content.Context;

import com.teltario.selfiemaster.beautylive.AppUtils;

public class ModelSpecificCameraConfig extends StandardCameraConfig {
    protected static boolean frontFlashEnabled = false;

    ModelSpecificCameraConfig(Context context) {
        super(context);
    }

    @Override
    protected void applyDeviceSettings(Context context) {
        // Base settings are applied first, so the preview size and special-device flag are set as
        // well.
        super.applyDeviceSettings(context);

        switch (AppUtils.getConfigInstance()) {
            case D_ZS620KL:
            case D_ZS600KL:
                frontFlashEnabled = true;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isFrontFlashEnabled() {
        return frontFlashEnabled;
    }
}
