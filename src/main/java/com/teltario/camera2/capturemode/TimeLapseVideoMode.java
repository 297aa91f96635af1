/*
 * Builds the time-lapse video feature set. It starts from the base video features, then adds the
 * time-lapse feature, a camcorder profile feature limited to time-lapse qualities from 480p to
 * 2160p, and same-facing lens switching. Location, focus mode and ratio are removed at the end.
 * Because BaseVideoMode.isAvailable checks the camcorder profile feature, this quality list
 * decides whether the mode is offered.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.SameFacingLensSwitchFeature;
import com.teltario.camera2.feature.TimeLapseFeature;

public class TimeLapseVideoMode extends BaseVideoMode {

    public TimeLapseVideoMode(CaptureMode mode, CapabilityProvider capabilityProvider,
                              CameraDefaults cameraDefaults) {
        super(mode, capabilityProvider, cameraDefaults);
    }

    @Override
    protected void setupFeatures(CapabilityProvider capabilityProvider,
                                 CameraDefaults cameraDefaults) {
        // Runs first so that the focus mode feature added by the base setup exists when it is
        // removed at the end.
        super.setupFeatures(capabilityProvider, cameraDefaults);
        // Time lapse
        this.addFeature(new TimeLapseFeature(capabilityProvider, cameraDefaults, null));
        // Four time-lapse qualities are listed; which of them the profile feature exposes depends
        // on the capability provider passed to it.
        CamcorderProfileFeature.QualityLevel[] qualityLevelValues = {
            CamcorderProfileFeature.QualityLevel.QUALITY_TIME_LAPSE_480P,
            CamcorderProfileFeature.QualityLevel.QUALITY_TIME_LAPSE_720P,
            CamcorderProfileFeature.QualityLevel.QUALITY_TIME_LAPSE_1080P,
            CamcorderProfileFeature.QualityLevel.QUALITY_TIME_LAPSE_2160P
        };
        this.addFeature(new CamcorderProfileFeature(capabilityProvider, cameraDefaults, qualityLevelValues));

        this.addFeature(new SameFacingLensSwitchFeature(capabilityProvider, cameraDefaults, null));

        // Remove location, focus mode, ratio
        this.removeFeatureObject(this.getFeature(FeatureType.LOCATION_FEATURE));
        // Removals follow every add, so they also take out features contributed by the superclass.
        this.removeFeatureObject(this.getFeature(FeatureType.FOCUS_MODE_FEATURE));
        this.removeFeatureObject(this.getFeature(FeatureType.RATIO_FEATURE));
    }
}
