/*
 * Defines the professional video mode on top of RecordingMode, using ProVideoModeFeatures as its
 * feature state. After the base settings are applied, it sets three manual features from settings
 * getters: color temperature from getHdrSetting, sensitivity from getVideoSetting and focus
 * distance from getStabilizationSetting.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.settings.SettingsProvider;

public class ProVideoMode extends RecordingMode {

    public ProVideoMode(CapabilityProvider sessionSpecs, CameraDefaults settings) { super(sessionSpecs, settings); }

    @Override
    public CaptureMode getCaptureMode() { return CaptureMode.PRO_VIDEO_MODE; }
    @Override
    protected AbstractModeInfo createState(CaptureMode captureMode, CapabilityProvider sessionSpecs, CameraDefaults settings) { return new ProVideoModeFeatures(captureMode, sessionSpecs, settings); }

    @Override
    public void applySettings(SettingsProvider settings) {
        // Base configuration runs first. The pickFeatureValue results below are discarded.
        super.applySettings(settings);
        // Unlike the pro photo mode, this mode sets neither exposure time nor exposure
        // compensation.
        modeInfo.pickFeatureValue(FeatureType.COLOR_TEMPERATURE_FEATURE, settings.getHdrSetting());
        modeInfo.pickFeatureValue(FeatureType.SENSITIVITY_FEATURE, settings.getVideoSetting());
        modeInfo.pickFeatureValue(FeatureType.FOCUS_DISTANCE_FEATURE, settings.getStabilizationSetting());
    }
}
