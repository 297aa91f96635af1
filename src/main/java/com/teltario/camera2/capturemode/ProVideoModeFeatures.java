/*
 * Extends the base video feature set with the capture, camcorder-profile and video-stabilization
 * features, then the common capabilities and the manual controls. Color temperature needs the FULL
 * hardware level, and ISO needs a sensitivity range. Focus distance is added with no check. The
 * aspect-ratio feature is removed last.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.CamcorderProfileFeature;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.SensitivityFeature;
import com.teltario.camera2.feature.VideoStabilizationFeature;

public class ProVideoModeFeatures extends BaseVideoMode {

    public ProVideoModeFeatures(CaptureMode captureMode, CapabilityProvider globalSpecs, CameraDefaults settings) { super(captureMode, globalSpecs, settings); }

    @Override
    protected void setupFeatures(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        super.setupFeatures(sessionSpecs, settings);
        addFeature(new CaptureFeature(sessionSpecs, settings, null));
        addFeature(new CamcorderProfileFeature(sessionSpecs, settings, null));
        addFeature(new VideoStabilizationFeature(sessionSpecs, settings, null));
        // The common capabilities are set up after the three video features and before the manual
        // controls. Because the ratio feature is removed at the very end, that removal also covers
        // anything this step installs.
        initCapabilities(sessionSpecs, settings);
        // color temperature
        if (sessionSpecs.isHardwareLevelFull()) {
            addFeature(new ColorTemperatureFeature(sessionSpecs, settings, null));
        }
        // ISO
        if (sessionSpecs.getSensitivityRange() != null) {
            addFeature(new SensitivityFeature(sessionSpecs, settings, null));
        }
        // focus distance
        addFeature(new FocusDistanceFeature(sessionSpecs, settings, null));
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.RATIO_FEATURE));
    }
}
