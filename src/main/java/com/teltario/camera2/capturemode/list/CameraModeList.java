/*
 * Builds the full mode list for every camera and then adjusts portrait handling. Cameras that
 * support dual bokeh get only the bokeh photo mode, and only when the build check allows it. Other
 * cameras get the auto, video, GIF and beauty modes, plus extra modes chosen by lens facing. Once
 * all cameras are built, the constructor swaps the auto capture mode's portrait feature for a
 * toggle on the cameras facing the same way as the bokeh camera.
 */
package com.teltario.camera2.capturemode.list;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capturemode.AbstractModeInfo;
import com.teltario.camera2.capturemode.AutoCaptureMode;
import com.teltario.camera2.capturemode.AutoVideoMode;
import com.teltario.camera2.capturemode.BeautyCaptureMode;
import com.teltario.camera2.capturemode.BeautyVideoCaptureMode;
import com.teltario.camera2.capturemode.BokehCaptureMode;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.GifCaptureMode;
import com.teltario.camera2.capturemode.LegacyCaptureMode;
import com.teltario.camera2.capturemode.PanoramaMode;
import com.teltario.camera2.capturemode.ProCaptureMode;
import com.teltario.camera2.capturemode.ProVideoMode;
import com.teltario.camera2.capturemode.SlowMotionVideoModeController;
import com.teltario.camera2.capturemode.SuperResolutionMode;
import com.teltario.camera2.capturemode.TimeLapseVideoModeController;
import com.teltario.camera2.feature.FeatureSetting;
import com.teltario.camera2.feature.ToggleBokehFeature;
import com.teltario.camera2.util2.BuildTypeChecks;

import java.util.LinkedList;

public class CameraModeList extends ModeList {
    public CameraModeList(Context context) {
        super(context);
        // Runs after ModeList's constructor has built every camera's modes, because it searches
        // those modes for a bokeh camera.
        applyPortraitFeature(CaptureMode.AUTO_CAPTURE_MODE);
    }
    
    private void applyPortraitFeature(CaptureMode referenceMode) {
        LinkedList<String> cameraIds = getCameraIds();
        Integer lensFace = null;
        // Takes the lens facing of the first camera, in HashMap key order, that holds a bokeh
        // mode. If no camera does, nothing is changed.
        for (String cameraId : cameraIds) {
            CameraModes mode = getMode(cameraId, CaptureMode.BOKEH_CAPTURE_MODE);
            if (mode != null) {
                lensFace = mode.getCameraInfo().getLensFacing();
                break;
            }
        }
        if (lensFace == null)
            return;
        
        // A dual-bokeh camera gets no auto mode, so the replacement lands on the other cameras
        // that share its lens facing. For example, with a back dual-bokeh camera and a back normal
        // camera, only the normal camera's auto mode gets the toggle.
        for (String cameraId : cameraIds) {
            CapabilityProvider camera = getCamera(cameraId);
            if (camera != null && lensFace == camera.getLensFacing()) {
                LinkedList<CameraModes> modes = getModes(cameraId);
                for (CameraModes mode : modes) {
                    if (mode.getCaptureMode() != referenceMode)
                        continue;
                    
                    AbstractModeInfo modeInfo = mode.getModeInfo();
                    FeatureSetting portraitFeature = modeInfo.getFeature(FeatureSetting.FeatureType.PORTRAIT_FEATURE);
                    if (portraitFeature != null) {
                        // Replace portrait feature with toggle portrait feature
                        modeInfo.removeFeatureObject(portraitFeature);
                        // The toggle is built from this camera's capabilities and the list's
                        // shared defaults, not from the bokeh camera's.
                        modeInfo.addFeature(new ToggleBokehFeature(camera, getSettings(), null));
                    }
                }
            }
        }
    }
    
    @Override
    protected void buildModes(CapabilityProvider sessionSpecs, CameraDefaults settings) {
        // Each camera id is built only once; a later call for an id already in modesByCamera adds
        // nothing.
        if (!modesByCamera.containsKey(sessionSpecs.getCameraId())) {
            if (sessionSpecs.isDualBokehSupported()) {
                // When this check fails, a dual-bokeh camera receives no modes and so has no entry
                // in modesByCamera at all.
                if (BuildTypeChecks.isFlagDisabled())
                    addMode(new BokehCaptureMode(sessionSpecs, settings));
            } else {
                addMode(new AutoCaptureMode(sessionSpecs, settings));
                addMode(new AutoVideoMode(sessionSpecs, settings));
                addMode(new GifCaptureMode(sessionSpecs, settings));
                addMode(new BeautyCaptureMode(sessionSpecs, settings));
                if (BuildTypeChecks.isFlagDisabled())
                    addMode(new BeautyVideoCaptureMode(sessionSpecs, settings));
                /* Rear camera. */
                Integer lensFace = sessionSpecs.getLensFacing();
                // Back cameras add time lapse and slow motion, plus pro photo, pro video, super
                // resolution and panorama when the build check passes. Front cameras add only the
                // legacy mode, under the same check. Any other facing gets nothing beyond the
                // common modes above.
                if (lensFace == CameraCharacteristics.LENS_FACING_BACK) {
                    // Time lapse mode
                    addMode(new TimeLapseVideoModeController(sessionSpecs, settings));
                    // Slow motion mode
                    addMode(new SlowMotionVideoModeController(sessionSpecs, settings));
                    if (BuildTypeChecks.isFlagDisabled()) {
                        addMode(new ProCaptureMode(sessionSpecs, settings)); // Pro photo mode
                        addMode(new ProVideoMode(sessionSpecs, settings)); // Pro video mode
                        addMode(new SuperResolutionMode(sessionSpecs, settings)); // Super resolution mode
                        addMode(new PanoramaMode(sessionSpecs, settings)); // Panorama mode
                    }
                } else if (lensFace == CameraCharacteristics.LENS_FACING_FRONT) {
                    /* Front camera. */
                    if (BuildTypeChecks.isFlagDisabled())
                        addMode(new LegacyCaptureMode(sessionSpecs, settings));
                }
            }
        }
    }
}
