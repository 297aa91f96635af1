/*
 * Defines the panorama capture mode as a file-saving mode that reports PANORAMA_CAPTURE_MODE and
 * builds its feature set through PanoramaModeFeatures. It hands out a preview listener and a save
 * listener whose callbacks all have empty bodies. Capture requests go straight to
 * FileSavingCaptureMode, so what sets this mode apart comes from its feature set rather than from
 * request handling.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.FileSavingCaptureMode.SaveCallback;
import com.teltario.camera2.capture3.VideoRecorderBase.ExtSessionListener;
import com.teltario.camera2.capture3.VideoRecorderBase.SessionListener;
import com.teltario.camera2.capture4.CaptureParams.CaptureParamsBuilder;

public class PanoramaMode extends FileSavingCaptureMode {
    
    public PanoramaMode(CapabilityProvider sessionSpecs, CameraDefaults settings) { super(sessionSpecs, settings); }

    @Override
    public CaptureMode getCaptureMode() { return CaptureMode.PANORAMA_CAPTURE_MODE; }
    @Override
    protected AbstractModeInfo createState(CaptureMode captureMode, CapabilityProvider sessionSpecs, CameraDefaults settings) { return new PanoramaModeFeatures(captureMode, sessionSpecs, settings); }
    
    @Override
    public boolean submitRequest(CaptureParamsBuilder capture) {
        return super.submitRequest(capture);
    }
    
    // frame callback
    private ExtSessionListener frameCallback = new ValueListener() {
        @Override
        public void onExtStarted() {
        }

        @Override
        public void onExtProgress(int width, int height, FrameInfoRetainer frameInfo) {
        }

        @Override
        public void onExtStopped() {
        }

        @Override
        public void onExtError() {
        }
    };

    /**
     * Unlike the save listener in ProCaptureMode, these overrides do not call up to SaveCallback,
     * so session start, progress and stop trigger no save-side handling in this mode.
     */
    private SessionListener listener = new SaveCallback() {
        @Override
        public void onSessionStarted() {
        }

        @Override
        public void onSessionProgress(int width, int height, FrameInfoRetainer frameInfo) {
        }

        @Override
        public void onSessionStopped() {
        }
    };

    private ImageSaver.Listener modeCache = new ImageSaverAdapter();

    @Override
    public ExtSessionListener getPreviewCallback() { return frameCallback; }
    @Override
    public SessionListener getSaveListener() { return listener; }
}
