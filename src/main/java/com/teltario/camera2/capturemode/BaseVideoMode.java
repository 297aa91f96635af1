/*
 * Builds the feature set shared by the video capture modes and resolves flash values for video.
 * setupFeatures always adds favorite and a flash feature limited to off and torch. Zoom, touch
 * autofocus with continuous focus, and automatic color temperature are added only when the
 * capability provider reports support for them. Subclasses call super.setupFeatures first, then
 * add and remove their own features. isAvailable ties the mode to the camcorder profile feature
 * having values.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.ZoomFeature;

public abstract class BaseVideoMode extends AbstractModeInfo {

    public BaseVideoMode(CaptureMode mode, CapabilityProvider capabilityProvider,
                         CameraDefaults cameraDefaults) {
        super(mode, capabilityProvider, cameraDefaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilityProvider,
                                 CameraDefaults cameraDefaults) {
        //Favorite
        this.addFeature(new FavoriteModeFeature(capabilityProvider, cameraDefaults, null));
        // Zoom
        if (capabilityProvider.hasDigitalZoom()) {
            this.addFeature(new ZoomFeature(capabilityProvider, cameraDefaults, null));
        }
        // Flash
        FlashFeature.FlashMode[] flashModeValues = {
                FlashFeature.FlashMode.FLASH_OFF,
                FlashFeature.FlashMode.FLASH_TORCH
        };
        // Only off and torch are offered, and findValue below applies its torch mapping only when
        // torch is among the setting's values.
        this.addFeature(new FlashFeature(capabilityProvider, cameraDefaults, flashModeValues));
        // Focus
        if (capabilityProvider.hasAutoFocus()) {
            this.addFeature(new TouchAutoFocusFeature(capabilityProvider, cameraDefaults, null));
            // Focus Mode
            FocusModeFeature.FocusMode[] focusModeValues = {
                    FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS
            };
            // Continuous is the only focus mode listed, and it is added only together with touch
            // autofocus on devices that report autofocus.
            this.addFeature(new FocusModeFeature(capabilityProvider, cameraDefaults, focusModeValues));
        }

        // Color Temperature
        if(capabilityProvider.isHardwareLevelFull()) {
            ColorTemperatureFeature.ColorTemperatureMode[] wbModeValues = {
                    ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO
            };
            this.addFeature(new ColorTemperatureFeature(capabilityProvider, cameraDefaults, wbModeValues));
        }
    }

    /**
     * For a flash setting that includes torch, FLASH_ON and FLASH_TORCH both resolve to
     * FLASH_TORCH and any other value to FLASH_OFF. For example, a requested FLASH_ON comes back
     * as FLASH_TORCH. A null setting, any other feature, or a flash setting without torch falls
     * through to the superclass lookup.
     */
    @Override
    public <T> T findValue(FeatureSetting<T> featureSetting, T value) {
        return featureSetting != null &&
                featureSetting.getFeature() == FeatureType.FLASH_FEATURE &&
                containsValue((FeatureSetting) featureSetting, FlashFeature.FlashMode.FLASH_TORCH) ?
                (value == FlashFeature.FlashMode.FLASH_ON ||
                        value == FlashFeature.FlashMode.FLASH_TORCH ?
                        (T) FlashFeature.FlashMode.FLASH_TORCH : (T) FlashFeature.FlashMode.FLASH_OFF) :
                super.findValue(featureSetting, value);
    }

    /**
     * BaseVideoMode adds no camcorder profile feature itself, so availability depends on the
     * quality list a subclass registers.
     */
    @Override
    public boolean isAvailable() {
        return this.hasFeatureValues(FeatureType.CAMCORDER_PROFILE_FEATURE);
    }
}
