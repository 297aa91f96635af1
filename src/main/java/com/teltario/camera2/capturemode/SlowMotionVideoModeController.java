/*
 * Recording controller for slow-motion video: it reports SLOW_MOTION_VIDEO_MODE and builds a
 * SlowMotionVideoMode as its mode info, inheriting recording control and capture gating from
 * RecordingMode.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class SlowMotionVideoModeController extends RecordingMode {

    public SlowMotionVideoModeController(CapabilityProvider capabilityProvider,
                                         CameraDefaults cameraDefaults) {
        super(capabilityProvider, cameraDefaults);
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SLOW_MOTION_VIDEO_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CaptureMode mode,
                                          CapabilityProvider capabilityProvider,
                                          CameraDefaults cameraDefaults) {
        return new SlowMotionVideoMode(mode, capabilityProvider, cameraDefaults);
    }
}
