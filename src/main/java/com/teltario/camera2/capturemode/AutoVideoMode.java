/*
 * Automatic video recording mode that reports AUTO_VIDEO_MODE and builds an AutoVideoModeInfo as
 * its feature state, leaving recording behaviour to RecordingMode.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;

public class AutoVideoMode extends RecordingMode {
    public AutoVideoMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public CameraModes.CaptureMode getCaptureMode() {
        return CameraModes.CaptureMode.AUTO_VIDEO_MODE;
    }

    @Override
    protected AbstractModeInfo createState(CameraModes.CaptureMode mode, CapabilityProvider abilities,
                                           CameraDefaults defaults) {
        return new AutoVideoModeInfo(mode, abilities, defaults);
    }
}
