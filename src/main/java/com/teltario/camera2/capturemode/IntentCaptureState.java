/*
 * Starts from the auto photo feature set and, after the parent has filled it, removes the
 * continuous capture, portrait, reset-to-default and favorite mode features.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;

public class IntentCaptureState extends AutoCaptureModeInfo {

    public IntentCaptureState(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        // The removals below only have an effect once the parent has filled the set, so this call
        // must come first.
        super.setupFeatures(capabilities, defaults);

        removeFeatureObject(getFeature(FeatureType.CONTINUOUS_CAPTURE_FEATURE));
        removeFeatureObject(getFeature(FeatureType.PORTRAIT_FEATURE));
        removeFeatureObject(getFeature(FeatureType.RESET_TO_DEFAULT_FEATURE));
        removeFeatureObject(getFeature(FeatureType.FAVORITE_MODE_FEATURE));
    }
}
