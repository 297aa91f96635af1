/*
 * Mode list that holds only the beauty photo and beauty video modes for each camera.
 */
package com.teltario.camera2.capturemode.list;

import android.content.Context;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.BeautyCaptureMode;
import com.teltario.camera2.capturemode.BeautyVideoCaptureMode;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;

import java.util.HashMap;

public class SimpleModeList extends ModeList {
    public SimpleModeList(Context context) { super(context); }

    @Override
    protected void buildModes(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        if (!modesByCamera.containsKey(sessionSpecs.getCameraId())) {
            // Builds the inner map here instead of calling addMode, so both modes are stored
            // without the availability check that addMode applies. An unavailable mode therefore
            // still appears in the list.
            HashMap<CaptureMode, CameraModes> modes = new HashMap<>();
            CameraModes mode;
            mode = new BeautyCaptureMode(sessionSpecs, settings);
            modes.put(mode.getCaptureMode(), mode);
            mode = new BeautyVideoCaptureMode(sessionSpecs, settings);
            modes.put(mode.getCaptureMode(), mode);
            modesByCamera.put(sessionSpecs.getCameraId(), modes);
        }
    }
}
