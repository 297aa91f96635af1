/*
 * Base controller for video recording modes. It forwards start requests to the inherited recorder,
 * lets capture requests through only when the capture feature is on, and supplies a preview
 * callback that notifies the UI when recording starts. Each recorder call is skipped while
 * recorder is null. Subclasses pick the capture mode and the mode info through getCaptureMode and
 * createState.
 */
package com.teltario.camera2.capturemode;

import android.media.CamcorderProfile;
import android.view.Surface;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.feature.CaptureFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;

import java.io.File;

public abstract class RecordingMode extends CameraModes {

    /**
     * Created once per controller and returned by getPreviewCallback; its onExtStarted calls
     * uiMessenger.notifyVideoStart.
     */
    private VideoRecorderBase.ExtSessionListener stateListener = new RecordingStateCallback(this);

    public RecordingMode(CapabilityProvider capabilityProvider, CameraDefaults cameraDefaults) {
        super(capabilityProvider, cameraDefaults);
    }

    public void startRecording(Surface previewSurface, CamcorderProfile profile, File file, CaptureParams captureParams, boolean isRestartPreview) {
        if (recorder != null) {
            recorder.startRecording(previewSurface, profile, file, captureParams, isRestartPreview);
        }
    }

    /**
     * Returns false when there is no recorder, the builder is null, or the mode info's capture
     * feature lacks CAPTURE_ON. Otherwise the builder is filled, built, and the recorder's
     * canCapture result is returned.
     */
    @Override
    public boolean submitRequest(CaptureParams.CaptureParamsBuilder builder) {
        if (recorder != null) {
            if (builder != null && getModeInfo().containsFeatureValue(FeatureType.CAPTURE_FEATURE, CaptureFeature.CaptureMode.CAPTURE_ON)) {
                configureParams(builder);
                // Runs after configureParams so the mode-specific settings are applied last.
                configureCapture(builder);
                return recorder.canCapture(builder.build());
            }
        }
        return false;
    }

    @Override
    public VideoRecorderBase.ExtSessionListener getPreviewCallback() {
        return stateListener;
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.stopRecording();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.pauseRecording();
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.shutdown();
        }
    }
}
