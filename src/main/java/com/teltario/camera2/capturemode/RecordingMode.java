package com.teltario.camera2.capturemode;

import android.media.CamcorderProfile;
import android.view.Surface;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture4.CaptureSession;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;

import java.io.File;

/**
 * Camera mode whose recording calls go to the capture controller and do nothing when there is no
 * controller.
 */
public abstract class RecordingMode extends CameraModes {

    private CaptureSession.ExtSessionListener stateListener = new RecordingStateCallback(this);

    public RecordingMode(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults) {
        super(capabilityProvider, cameraDefaults);
    }

    public void startRecording(Surface previewSurface, CamcorderProfile profile, File file, CaptureParams captureParams, boolean isRestartPreview) {
        if (captureController != null) {
            captureController.startRecording(previewSurface, profile, file, captureParams, isRestartPreview);
        }
    }

    @Override
    public boolean captureFrame(CaptureParams.CaptureParamsBuilder builder) {
        if (captureController != null) {
            // A frame is taken only with a controller, a non-null builder and the capture feature
            // set to CAPTURE_ON; otherwise this returns false.
            if (builder != null && getModeInfo().hasFeatureValue(FeatureType.CAPTURE_FEATURE, CaptureFeature.CaptureState.CAPTURE_ON)) {
                applyBaseParams(builder);
                // Runs after applyBaseParams so the mode-specific settings are applied last.
                configureRequest2(builder);
                // The result is whatever the controller's canCapture reports for the built params.
                return captureController.canCapture(builder.build());
            }
        }
        return false;
    }

    @Override
    public CaptureSession.ExtSessionListener getStateListener() {
        return stateListener;
    }

    public void pauseRecording() {
        if (captureController != null) {
            captureController.pauseRecording();
        }
    }

    public void resumeRecording() {
        if (captureController != null) {
            captureController.resumeRecording();
        }
    }

    public void stopRecording() {
        if (captureController != null) {
            captureController.stopRecording();
        }
    }
}
