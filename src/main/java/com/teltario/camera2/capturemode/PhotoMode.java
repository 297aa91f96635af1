/*
 * Builds the feature set for still photo capture and decides whether the mode can be offered.
 * Favorite is always added. On autofocus devices, touch autofocus, touch shutter, a three-entry
 * focus mode list and 3A lock are added. initCapabilities then runs, automatic color temperature
 * is added on full-hardware-level devices, and the ratio feature is removed last. isAvailable
 * requires a non-empty size map.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.ThreeALockFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.TouchShutterFeature;

import java.util.TreeMap;

public class PhotoMode extends AbstractModeInfo {

    public PhotoMode(CaptureMode mode, CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults) {
        super(mode, capabilityProvider, cameraDefaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilityProvider,
                                 CameraDefaults cameraDefaults) {
        //Favorite
        this.addFeature(new FavoriteModeFeature(capabilityProvider, cameraDefaults, null));
        // Focus
        if (capabilityProvider.hasAutoFocus()) {
            // Touch shutter and 3A lock sit inside the autofocus check, so a fixed-focus device
            // gets neither.
            this.addFeature(new TouchAutoFocusFeature(capabilityProvider, cameraDefaults, null));
            this.addFeature(new TouchShutterFeature(capabilityProvider, cameraDefaults, null));
            // Focus Mode
            FocusModeFeature.FocusMode[] focusModeValues = {
                    FocusModeFeature.FocusMode.AF_MODE_SMART,
                    FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS,
                    FocusModeFeature.FocusMode.AF_MODE_INFINITY
            };
            this.addFeature(new FocusModeFeature(capabilityProvider, cameraDefaults, focusModeValues));
            // 3A Lock
            this.addFeature(new ThreeALockFeature(capabilityProvider, cameraDefaults, null));
        }
        // Runs after the focus features are added and before the ratio removal, so a ratio feature
        // present by then is still removed at the end.
        initCapabilities(capabilityProvider, cameraDefaults);
        // Color Temperature
        if(capabilityProvider.isHardwareLevelFull()) {
            ColorTemperatureFeature.ColorTemperatureMode[] wbModeValues = {
                ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO
            };
            this.addFeature(new ColorTemperatureFeature(capabilityProvider, cameraDefaults, wbModeValues));
        }
        // Remove ratio feature
        this.removeFeatureObject(this.getFeature(FeatureType.RATIO_FEATURE));
    }

    @Override
    public boolean isAvailable() {
        // A null map and an empty map both make the mode unavailable.
        TreeMap sizeMap = getSizeMap();
        return sizeMap != null && sizeMap.size() > 0;
    }
}
