/*
 * Auto capture mode reported as INTENT_CAPTURE_MODE. Its state is an IntentCaptureState, which
 * trims the auto feature set; everything else comes from AutoCaptureMode.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class IntentCaptureMode extends AutoCaptureMode {

    public IntentCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.INTENT_CAPTURE_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider capabilities, CameraDefaults defaults) {
        return new IntentCaptureState(mode, capabilities, defaults);
    }
}
