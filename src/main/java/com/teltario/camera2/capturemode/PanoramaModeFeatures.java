/*
 * Builds the feature set for panorama capture and decides whether the mode can be offered.
 * Focus-related controls are added only for cameras with auto focus. Color temperature is added
 * only at the FULL hardware level and is limited to automatic. The aspect-ratio feature is removed
 * after the common capabilities are set up. Availability depends solely on the size map being
 * non-empty.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.FavoriteModeFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.ThreeALockFeature;
import com.teltario.camera2.feature.TouchAutoFocusFeature;
import com.teltario.camera2.feature.TouchShutterFeature;

import java.util.TreeMap;

public class PanoramaModeFeatures extends AbstractModeInfo {
    
    public PanoramaModeFeatures(CaptureMode captureMode, CapabilityProvider globalSpecs, CameraDefaults settings) { super(captureMode, globalSpecs, settings); }

    @Override
    protected void setupFeatures(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        // favorite
        addFeature(new FavoriteModeFeature(sessionSpecs, settings, null));
        // On a fixed-focus camera, touch focus, touch shutter, focus mode and 3A lock are all
        // skipped. A camera with auto focus gets all four, with focus mode limited to smart,
        // continuous and infinity.
        if (sessionSpecs.hasAutoFocus()) {
            // touch auto focus
            addFeature(new TouchAutoFocusFeature(sessionSpecs, settings, null));
            // touch shutter
            addFeature(new TouchShutterFeature(sessionSpecs, settings, null));
            // focus mode
            FocusModeFeature.FocusMode[] availableFocusModes = {
                    FocusModeFeature.FocusMode.AF_MODE_SMART,
                    FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS,
                    FocusModeFeature.FocusMode.AF_MODE_INFINITY
            };
            addFeature(new FocusModeFeature(sessionSpecs, settings, availableFocusModes));
            // 3A lock
            addFeature(new ThreeALockFeature(sessionSpecs, settings, null));
        }
        // common capabilities
        initCapabilities(sessionSpecs, settings);
        // color temperature
        if (sessionSpecs.isHardwareLevelFull()) {
            ColorTemperatureFeature.ColorTemperatureMode[] availableColorTemperatures = {
                    ColorTemperatureFeature.ColorTemperatureMode.COLOR_TEMPERATURE_AUTO,
            };
            addFeature(new ColorTemperatureFeature(sessionSpecs, settings, availableColorTemperatures));
        }
        // Runs after initCapabilities, so the ratio feature is taken out even when the common
        // capabilities step added it.
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.RATIO_FEATURE));
    }

    @Override
    public boolean isAvailable() {
        TreeMap sizeMap = getSizeMap();
        // A null or empty size map makes the mode unavailable, and ModeList.addMode then logs the
        // mode and does not store it.
        return sizeMap != null && sizeMap.size() > 0;
    }
}
