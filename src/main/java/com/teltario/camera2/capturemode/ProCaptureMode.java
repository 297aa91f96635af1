package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.FileSavingCaptureMode.SaveCallback;
import com.teltario.camera2.session.CaptureSession.ExtSessionListener;
import com.teltario.camera2.session.CaptureSession.SessionListener;
import com.teltario.camera2.capture4.CaptureParamsBuilder;
import com.teltario.camera2.settings.SettingsProvider;

/**
 * Pro photo mode. Its feature set comes from ProCaptureModeFeatures.
 */
public class ProCaptureMode extends FileSavingCaptureMode {
    
    public ProCaptureMode(CapabilityProvider sessionSpecs, CameraDefaults settings) { super(sessionSpecs, settings); }

    @Override
    public CaptureMode getCaptureMode() { return CaptureMode.PRO_CAPTURE_MODE; }
    @Override
    protected AbstractModeInfo createMode(CaptureMode captureMode, CapabilityProvider sessionSpecs, CameraDefaults settings) { return new ProCaptureModeFeatures(captureMode, sessionSpecs, settings); }
    
    @Override
    public void configure(SettingsProvider settings) {
        // Base configuration runs first. Each getFeature call below discards its result.
        super.configure(settings);
        getFeature(settings.getHdrSetting());
        getFeature(settings.getVideoSetting());
        getFeature(settings.getAudioSetting());
        getFeature(settings.getStabilizationSetting());
        getFeature(settings.getRecordingSetting());
    }
    
    @Override
    public boolean submitRequest(CaptureParamsBuilder capture) {
        return super.submitRequest(capture);
    }
    
    /**
     * The empty body means continuous capture starts nothing in this mode.
     */
    @Override
    public void captureContinuous(CaptureParamsBuilder capture) {
        
    }
    
    // frame callback
    private ExtSessionListener frameCallback = new ModeCallback() {
        // The started and image events forward to ModeCallback, while the finished and idle events
        // do nothing.
        @Override
        public void onCaptureStarted() {
            super.onCaptureStarted();
        }

        @Override
        public void onImageAvailable(int width, int height, FrameInfoRetainer frameInfo) {
            super.onImageAvailable(width, height, frameInfo);
        }

        @Override
        public void onCaptureFinished() {
        }

        @Override
        public void onSessionIdle() {
        }
    };

    /**
     * Unlike PanoramaMode, all three events are forwarded to SaveCallback.
     */
    private SessionListener listener = new SaveCallback() {
        @Override
        public void onCaptureStarted() {
            super.onCaptureStarted();
        }

        @Override
        public void onImageAvailable(int width, int height, FrameInfoRetainer frameInfo) {
            super.onImageAvailable(width, height, frameInfo);
        }
        
        @Override
        public void onCaptureFinished() {
            super.onCaptureFinished();
        }
    };

    private ImageSaver.Listener modeCache = new ImageSaver.Listener();
    
    /**
     * Empty, to match captureContinuous, which never starts anything.
     */
    @Override
    public void stopContinuousCapture() {
    
    }

    @Override
    public ExtSessionListener getFrameCallback() { return frameCallback; }
    @Override
    public SessionListener getSaveListener() { return listener; }
}
