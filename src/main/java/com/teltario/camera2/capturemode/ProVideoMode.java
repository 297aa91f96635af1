package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.settings.SettingsProvider;

/**
 * Pro video recording mode. Its feature set comes from ProVideoModeFeatures.
 */
public class ProVideoMode extends RecordingMode {

    public ProVideoMode(CapabilityProvider sessionSpecs, CameraDefaults settings) { super(sessionSpecs, settings); }

    @Override
    public CaptureMode getCaptureMode() { return CaptureMode.PRO_VIDEO_MODE; }
    @Override
    protected AbstractModeInfo createMode(CaptureMode captureMode, CapabilityProvider sessionSpecs, CameraDefaults settings) { return new ProVideoModeFeatures(captureMode, sessionSpecs, settings); }

    @Override
    public void configure(SettingsProvider settings) {
        // Base configuration runs first. The getFeature results below are discarded.
        super.configure(settings);
        getFeature(settings.getHdrSetting());
        getFeature(settings.getVideoSetting());
        getFeature(settings.getStabilizationSetting());
    }
}
