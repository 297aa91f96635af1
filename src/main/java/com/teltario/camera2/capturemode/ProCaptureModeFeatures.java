/*
 * Turns the automatic photo feature set into a manual one. It first lets AutoCaptureModeInfo
 * install its features, then removes portrait, HDR, AI scene detection and QR code detection. It
 * then adds touch exposure, metering, image optimization, gradienter, histogram and the manual
 * exposure and focus controls. Each hardware-dependent control is added only when the capability
 * provider reports support for it.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.GradienterFeature;
import com.teltario.camera2.feature.HistogramFeature;
import com.teltario.camera2.feature.ImageOptimizationFeature;
import com.teltario.camera2.feature.MeteringModeFeature;
import com.teltario.camera2.feature.SensitivityFeature;
import com.teltario.camera2.feature.TouchAutoExposureFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.ExposureTimeFeature;

public class ProCaptureModeFeatures extends AutoCaptureModeInfo {
    
    public ProCaptureModeFeatures(CaptureMode captureMode, CapabilityProvider globalSpecs, CameraDefaults settings) { super(captureMode, globalSpecs, settings); }
    
    @Override
    protected void setupFeatures(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        // Must come first, because the four removals below act on features that this call
        // installs.
        super.setupFeatures(sessionSpecs, settings);
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.PORTRAIT_FEATURE));
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.HDR_FEATURE));
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.AI_SCENE_DETECT_FEATURE));
        removeFeatureObject(getFeature(FeatureSetting.FeatureType.QR_CODE_DETECT_FEATURE));
        addFeature(new TouchAutoExposureFeature(sessionSpecs, settings, null));
        // A camera that reports at least one auto-exposure region gets center-weighted and average
        // metering. When getMaxAeRegions() returns 0, only average metering is offered.
        MeteringModeFeature.MeteringModeOption[] availableMeteringModes = sessionSpecs.getMaxAeRegions() > 0 ?
                new MeteringModeFeature.MeteringModeOption[]{
                        MeteringModeFeature.MeteringModeOption.METERING_MODE_CENTER_WEIGHTED,
                        MeteringModeFeature.MeteringModeOption.METERING_MODE_AVERAGE
                } : new MeteringModeFeature.MeteringModeOption[]{
                        MeteringModeFeature.MeteringModeOption.METERING_MODE_AVERAGE
                };
        addFeature(new MeteringModeFeature(sessionSpecs, settings, availableMeteringModes));
        addFeature(new ImageOptimizationFeature(sessionSpecs, settings, null));
        addFeature(new GradienterFeature(sessionSpecs, settings, null));
        addFeature(new HistogramFeature(sessionSpecs, settings, null));
        // color temperature
        if (sessionSpecs.isHardwareLevelFull()) {
            // The option list here is null, whereas the panorama feature set passes a list that
            // holds only automatic color temperature.
            addFeature(new ColorTemperatureFeature(sessionSpecs, settings, null));
        }
        // ISO
        if (sessionSpecs.getSensitivityRange() != null) {
            addFeature(new SensitivityFeature(sessionSpecs, settings, null));
        }
        // exposure time
        if (sessionSpecs.getExposureTimeRange() != null) {
            addFeature(new ExposureTimeFeature(sessionSpecs, settings, null));
        }
        // focus distance
        addFeature(new FocusDistanceFeature(sessionSpecs, settings, null));
    }
}
