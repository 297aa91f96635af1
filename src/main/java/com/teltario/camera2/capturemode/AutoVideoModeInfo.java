/*
 * Feature set for automatic video: the parent's features plus capture and camcorder profile
 * features, then the resolution feature from initCapabilities, with the ratio feature that
 * initCapabilities also adds taken back out.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.FeatureSetting;

public class AutoVideoModeInfo extends BaseVideoMode {

    public AutoVideoModeInfo(CameraModes.CaptureMode modeId, CapabilityProvider capability,
                             CameraDefaults option) {
        super(modeId, capability, option);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capability, CameraDefaults option) {

        super.setupFeatures(capability, option);

        CaptureFeature capture = new CaptureFeature(capability, option, null);
        addFeature(capture);

        CamcorderProfileFeature camcorderProfile =
                new CamcorderProfileFeature(capability, option, null);
        addFeature(camcorderProfile);

        // The removal must come after this call, which adds the ratio feature; removeFeatureObject
        // returns false without error when no ratio feature was stored.
        initCapabilities(capability, option);

        removeFeatureObject(getFeature(FeatureSetting.FeatureType.RATIO_FEATURE));
    }
}
