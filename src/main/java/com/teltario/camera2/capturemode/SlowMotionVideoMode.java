/*
 * Builds the slow-motion video feature set. It starts from the base video features, then adds the
 * slow-motion feature and a camcorder profile feature limited to 720p and 1080p at 120 or 240 fps.
 * Location, focus mode and ratio are removed at the end. Because BaseVideoMode.isAvailable checks
 * the camcorder profile feature, this quality list decides whether the mode is offered.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.SlowMotionFeature;

public class SlowMotionVideoMode extends BaseVideoMode {

    public SlowMotionVideoMode(CaptureMode mode, CapabilityProvider capabilityProvider,
                               CameraDefaults cameraDefaults) {
        super(mode, capabilityProvider, cameraDefaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilityProvider,
                                 CameraDefaults cameraDefaults) {
        // Runs first so that the focus mode feature added by the base setup exists when it is
        // removed below.
        super.setupFeatures(capabilityProvider, cameraDefaults);
        // Slow Motion
        this.addFeature(new SlowMotionFeature(capabilityProvider, cameraDefaults, null));
        CamcorderProfileFeature.QualityLevel[] qualityLevelValues = {
            CamcorderProfileFeature.QualityLevel.QUALITY_SLOW_MOTION_720P_120FPS,
            CamcorderProfileFeature.QualityLevel.QUALITY_SLOW_MOTION_720P_240FPS,
            CamcorderProfileFeature.QualityLevel.QUALITY_SLOW_MOTION_1080P_120FPS,
            CamcorderProfileFeature.QualityLevel.QUALITY_SLOW_MOTION_1080P_240FPS
        };
        this.addFeature(new CamcorderProfileFeature(capabilityProvider, cameraDefaults, qualityLevelValues));
        // Remove location, focus mode, ratio
        this.removeFeatureObject(this.getFeature(FeatureType.LOCATION_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.FOCUS_MODE_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.RATIO_FEATURE));
    }
}
