package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

/**
 * Auto capture for a camera that only offers the legacy hardware level.
 */
public class LegacyCaptureMode extends AutoCaptureMode {

    public LegacyCaptureMode(CapabilityProvider cameraCapability, CameraDefaults cameraOption) {
        super(cameraCapability, cameraOption);
    }
}
