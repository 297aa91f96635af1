/*
 * Video state built on the base video state. It adds a camcorder profile feature, then removes the
 * ratio and favorite mode features.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;

public class IntentVideoState extends BaseVideoMode {

    public IntentVideoState(CameraModes.CaptureMode fallback, CapabilityProvider capabilities, CameraDefaults defaults) {
        super(fallback, capabilities, defaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilities, CameraDefaults defaults) {
        super.setupFeatures(capabilities, defaults);
        // Passes null for the quality list, whereas the beauty video state passes only 480P and
        // 720P.
        addFeature(new CamcorderProfileFeature(capabilities, defaults, null));
        removeFeatureObject(getFeature(FeatureType.RATIO_FEATURE));
        removeFeatureObject(getFeature(FeatureType.FAVORITE_MODE_FEATURE));
    }
}
