/*
 * Recording mode reported as INTENT_VIDEO_MODE whose state is an IntentVideoState; all other
 * behaviour comes from RecordingMode.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class IntentVideoCaptureMode extends RecordingMode {

    public IntentVideoCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.INTENT_VIDEO_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider capabilities, CameraDefaults defaults) {
        return new IntentVideoState(mode, capabilities, defaults);
    }
}
