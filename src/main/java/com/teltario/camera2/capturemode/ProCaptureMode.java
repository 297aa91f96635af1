/*
 * Defines the professional photo mode: a file-saving mode that uses ProCaptureModeFeatures and,
 * after the base settings are applied, pushes five values from the settings provider into the
 * manual-control features. Single requests pass through to FileSavingCaptureMode unchanged, while
 * both continuous-capture entry points do nothing. Its preview listener forwards start and
 * progress to ValueListener and ignores stop and error. Its save listener forwards every session
 * event to SaveCallback.
 */
package com.teltario.camera2.capturemode;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.capturemode.FileSavingCaptureMode.SaveCallback;
import com.teltario.camera2.capture3.VideoRecorderBase.ExtSessionListener;
import com.teltario.camera2.capture3.VideoRecorderBase.SessionListener;
import com.teltario.camera2.capture4.CaptureParams.CaptureParamsBuilder;
import com.teltario.camera2.settings.SettingsProvider;

public class ProCaptureMode extends FileSavingCaptureMode {
    
    public ProCaptureMode(CapabilityProvider sessionSpecs, CameraDefaults settings) { super(sessionSpecs, settings); }

    @Override
    public CaptureMode getCaptureMode() { return CaptureMode.PRO_CAPTURE_MODE; }
    @Override
    protected AbstractModeInfo createState(CaptureMode captureMode, CapabilityProvider sessionSpecs, CameraDefaults settings) { return new ProCaptureModeFeatures(captureMode, sessionSpecs, settings); }
    
    @Override
    public void applySettings(SettingsProvider settings) {
        // Base configuration runs first. Each pickFeatureValue call below discards its result.
        super.applySettings(settings);
        // Each manual feature takes its value from the settings getter paired with it here: color
        // temperature from getHdrSetting, sensitivity from getVideoSetting, exposure time from
        // getAudioSetting, focus distance from getStabilizationSetting and exposure compensation
        // from getRecordingSetting.
        modeInfo.pickFeatureValue(FeatureType.COLOR_TEMPERATURE_FEATURE, settings.getHdrSetting());
        modeInfo.pickFeatureValue(FeatureType.SENSITIVITY_FEATURE, settings.getVideoSetting());
        modeInfo.pickFeatureValue(FeatureType.EXPOSURE_TIME_FEATURE, settings.getAudioSetting());
        modeInfo.pickFeatureValue(FeatureType.FOCUS_DISTANCE_FEATURE, settings.getStabilizationSetting());
        modeInfo.pickFeatureValue(FeatureType.EXPOSURE_COMPENSATION_FEATURE, settings.getRecordingSetting());
    }
    
    @Override
    public boolean submitRequest(CaptureParamsBuilder capture) {
        return super.submitRequest(capture);
    }
    
    @Override
    public void captureContinuous(CaptureParamsBuilder capture) {
        
    }
    
    // frame callback
    private ExtSessionListener frameCallback = new ValueListener() {
        // The started and image events forward to ValueListener, while the finished and idle events
        // do nothing.
        @Override
        public void onExtStarted() {
            super.onExtStarted();
        }

        @Override
        public void onExtProgress(int width, int height, FrameInfoRetainer frameInfo) {
            super.onExtProgress(width, height, frameInfo);
        }

        @Override
        public void onExtStopped() {
        }

        @Override
        public void onExtError() {
        }
    };

    /**
     * Each override just forwards to SaveCallback, so session start, progress and stop are handled
     * exactly as in the base class.
     */
    private SessionListener listener = new SaveCallback() {
        @Override
        public void onSessionStarted() {
            super.onSessionStarted();
        }

        @Override
        public void onSessionProgress(int width, int height, FrameInfoRetainer frameInfo) {
            super.onSessionProgress(width, height, frameInfo);
        }
        
        @Override
        public void onSessionStopped() {
            super.onSessionStopped();
        }
    };

    private ImageSaver.Listener modeCache = new ImageSaverAdapter();
    
    @Override
    public void stopContinuousCapture() {
    
    }

    @Override
    public ExtSessionListener getPreviewCallback() { return frameCallback; }
    @Override
    public SessionListener getSaveListener() { return listener; }
}
