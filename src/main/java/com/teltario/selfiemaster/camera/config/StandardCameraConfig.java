/*
 * Reports beauty as available through a static flag that starts true and is not changed here;
 * device settings come entirely from the base class.
 */
package com.teltario.selfiemaster.camera.config;

import android.content.Context;

public class StandardCameraConfig extends BaseCameraConfig {

    private static boolean beautyAvailable = true;

    StandardCameraConfig(Context context) {
        super(context);
    }

    @Override
    protected void applyDeviceSettings(Context context) {
        super.applyDeviceSettings(context);
    }

    @Override
    public boolean isBeautyAvailable() {
        return beautyAvailable;
    }
}
