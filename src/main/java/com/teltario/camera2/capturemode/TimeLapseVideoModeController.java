/*
 * Recording controller for time-lapse video: it reports TIME_LAPSE_VIDEO_MODE and builds a
 * TimeLapseVideoMode as its mode info, inheriting recording control and capture gating from
 * RecordingMode.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class TimeLapseVideoModeController extends RecordingMode {

    public TimeLapseVideoModeController(CapabilityProvider capabilityProvider,
                                        CameraDefaults cameraDefaults) {
        super(capabilityProvider, cameraDefaults);
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.TIME_LAPSE_VIDEO_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CaptureMode mode,
                                          CapabilityProvider capabilityProvider,
                                          CameraDefaults cameraDefaults) {
        return new TimeLapseVideoMode(mode, capabilityProvider, cameraDefaults);
    }

}
