/*
 * Mode list that gives each camera only the two intent-driven modes, IntentCaptureMode and
 * IntentVideoCaptureMode. Both go through addMode, so either one is left out when its feature
 * state reports it unavailable.
 */
package com.teltario.camera2.capturemode.list;

import android.content.Context;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.IntentCaptureMode;
import com.teltario.camera2.capturemode.IntentVideoCaptureMode;

public class BasicModeList extends ModeList {
    public BasicModeList(Context context) { super(context); }

    @Override
    protected void buildModes(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        if (!modesByCamera.containsKey(sessionSpecs.getCameraId())) {
            addMode(new IntentCaptureMode(sessionSpecs, settings));
            addMode(new IntentVideoCaptureMode(sessionSpecs, settings));
        }
    }
}
