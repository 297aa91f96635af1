package com.teltario.camera2.capturemode;

import android.app.Activity;
import android.graphics.Rect;
import android.location.Location;
import android.util.Size;

import com.teltario.camera2.CameraUiMessenger;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.ActiveRegion;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.settings.SettingsProvider;

import java.util.List;
import java.util.Map;

/**
 * Base of the per-mode camera controllers, with the capture modes they stand for.
 */
public abstract class CameraModes {

    public enum CaptureMode {
        AUTO_CAPTURE_MODE,
        AUTO_VIDEO_MODE,
        PRO_CAPTURE_MODE,
        PRO_VIDEO_MODE,
        BEAUTY_CAPTURE_MODE,
        BEAUTY_VIDEO_MODE,
        INTENT_CAPTURE_MODE,
        INTENT_VIDEO_MODE,
        INTENT_QRCODE_MODE,
        TIME_LAPSE_VIDEO_MODE,
        SLOW_MOTION_VIDEO_MODE,
        GIF_CAPTURE_MODE,
        BOKEH_CAPTURE_MODE,
        SUPER_RESOLUTION_CAPTURE_MODE,
        PANORAMA_CAPTURE_MODE,
        SELFIE_PANORAMA_CAPTURE_MODE;

        private static final CaptureMode[] VALUES = values();

        /**
         * Any ordinal outside the list gives AUTO_CAPTURE_MODE.
         */
        public static CaptureMode fromOrdinal(int ordinal) {
            for (CaptureMode mode : VALUES) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }
            return AUTO_CAPTURE_MODE;
        }
    }

    protected VideoRecorderBase recorder;
    protected CapabilityProvider capabilities;
    protected final CameraDefaults cameraOption;
    /**
     * Made by createState while the constructor runs, so createState may use only its arguments.
     */
    protected final AbstractModeInfo modeInfo;

    public CameraModes(CapabilityProvider capabilities, CameraDefaults cameraOption) {
        this.capabilities = capabilities;
        this.cameraOption = cameraOption;
        this.modeInfo = createState(getCaptureMode(), capabilities, cameraOption);
    }

    public abstract CaptureMode getCaptureMode();

    protected abstract AbstractModeInfo createState(CaptureMode mode, CapabilityProvider capability,
            CameraDefaults option);

    public AbstractModeInfo getModeInfo() {
        return modeInfo;
    }

    public String getCameraId() {
        return capabilities.getCameraId();
    }

    public CapabilityProvider getCameraInfo() {
        return capabilities;
    }

    protected CameraUiMessenger uiMessenger;
    protected Activity activity;
    protected SettingsProvider settings;

    /**
     * Attaches the opened camera, the UI messenger, the activity and the settings; release detaches
     * them again.
     */
    public void initialize(VideoRecorderBase recorder, CameraUiMessenger messenger, Activity activity,
            SettingsProvider settings) {
        this.recorder = recorder;
        this.uiMessenger = messenger;
        this.activity = activity;
        this.settings = settings;
    }

    /**
     * Keeps the settings the next requests are built from.
     */
    public void applySettings(SettingsProvider settings) {
        this.settings = settings;
    }

    public void release() {
        this.recorder = null;
        this.uiMessenger = null;
        this.activity = null;
    }

    /**
     * Receives the pictures the camera takes for this mode.
     */
    public abstract VideoRecorderBase.ExtSessionListener getPreviewCallback();

    /**
     * False when nothing was sent to the camera.
     */
    public abstract boolean submitRequest(CaptureParams.CaptureParamsBuilder builder);

    /**
     * Base values of every request: the mode the frames are taken in.
     */
    protected void configureParams(CaptureParams.CaptureParamsBuilder builder) {
        builder.setSceneSettings(getCaptureMode());
    }

    /**
     * Default capture purpose: a single frame.
     */
    protected void configureCapture(CaptureParams.CaptureParamsBuilder builder) {
        builder.setBurst(CaptureParams.BurstConfig.single());
    }

    public boolean hasFeature(FeatureType feature) {
        return modeInfo.hasFeatureValues(feature);
    }

    public <T> List<Size> getOutputSizes(Class<T> klass) {
        return modeInfo.getSizesByType(klass);
    }

    /**
     * Returns 0 when the retainer or its frame is null. The acquired frame is closed before
     * returning.
     */
    protected final int getImageFormat(FrameInfoRetainer retainer) {
        int result = 0;
        FrameInfo info = retainer == null ? null : retainer.acquire();
        if (info != null) {
            result = info.getFormat();
            info.close();
        }
        return result;
    }

    /**
     * The request a frame was taken with; null in the same cases, and the frame is closed too.
     */
    protected final CaptureParams getCaptureParams(FrameInfoRetainer retainer) {
        CaptureParams result = null;
        FrameInfo info = retainer == null ? null : retainer.acquire();
        if (info != null) {
            result = info.getRotationSource();
            info.close();
        }
        return result;
    }

    /**
     * No frame information is kept here; subclasses override to read it.
     */
    public void setFrameInfo(FrameInfoRetainer info) {
    }

    /**
     * No regions are kept here; subclasses override to use them.
     */
    public void setRegions(ActiveRegion[] regions) {
    }

    /**
     * A mode has no location source of its own; null leaves the request untagged.
     */
    public Location getLocation() {
        return null;
    }

    /**
     * Switches the camera's preview beautification on or off.
     */
    public void setPreviewBeautyEnabled(boolean enabled) {
        if (recorder != null) {
            recorder.setPreviewBeautyEnabled(enabled);
        }
    }

    /**
     * Switches the camera's video beautification on or off.
     */
    public void setVideoBeautyEnabled(boolean enabled) {
        if (recorder != null) {
            recorder.setVideoBeautyEnabled(enabled);
        }
    }

    /*
     * The beauty levels go to the camera's vendor keys.
     */
    public void setRuddyLevel(int level) {
        if (recorder != null) {
            recorder.setRuddyLevel(level);
        }
    }

    public void setSoftSkinLevel(int level) {
        if (recorder != null) {
            recorder.setSoftSkinLevel(level);
        }
    }

    public void setWhiteSkinLevel(int level) {
        if (recorder != null) {
            recorder.setWhiteSkinLevel(level);
        }
    }

    public void setSlenderLevel(int level) {
        if (recorder != null) {
            recorder.setSlenderLevel(level);
        }
    }

    public void setEyeLevel(int level) {
        if (recorder != null) {
            recorder.setEyeLevel(level);
        }
    }

    /**
     * Sets the soft-skin and whitening levels together.
     */
    public void setBeautyLevels(int softSkinLevel, int whiteSkinLevel) {
        if (recorder != null) {
            recorder.setBeautyLevels(softSkinLevel, whiteSkinLevel);
        }
    }

    /**
     * Picture listener that ignores every event; subclasses override the events they use.
     */
    public class ExtSessionAdapter implements VideoRecorderBase.ExtSessionListener {
        @Override
        public void onExtStarted() {
        }

        @Override
        public void onExtProgress(int total, int current, FrameInfoRetainer frameInfoRetainer) {
        }

        @Override
        public void onExtStopped() {
        }

        @Override
        public void onExtError() {
        }
    }

    /**
     * Saved-image listener that ignores the event.
     */
    public class ImageSaverAdapter implements ImageSaver.Listener {
        @Override
        public void onImageSaved(FrameInfo image, String path) {
        }
    }

    /**
     * Touch focus and 3A lock both go to the camera as metering regions; the regions' mode tells
     * them apart. False when no camera is attached or the camera refused the request.
     */
    public boolean requestTouchFocus(MeteringRegions regions) {
        return recorder != null && recorder.applyMeteringRegions(regions);
    }

    public boolean requestThreeALock(MeteringRegions regions) {
        return recorder != null && recorder.applyMeteringRegions(regions);
    }

    /**
     * A running touch focus may be restarted once the camera has cancelled it.
     */
    public boolean canRestartTouchFocus() {
        return recorder != null && recorder.isRecording();
    }

    public boolean setExposureCompensation(ExposureCompensationFeature.ExposureCompensation value) {
        return recorder != null && recorder.setExposureCompensationMode(value);
    }

    public boolean setFocusDistance(FocusDistanceFeature.FocusDistance value) {
        return recorder != null && recorder.setFocusDistance(value);
    }

    public void setFocusMode(FocusModeFeature.FocusMode value) {
        if (recorder != null) {
            recorder.setFocusMode(value);
        }
    }

    public void setColorTemperature(ColorTemperatureFeature.ColorTemperatureMode value) {
        if (recorder != null) {
            recorder.setColorTemperatureMode(value);
        }
    }

    /**
     * The device orientation last reported, in degrees.
     */
    protected int orientation = 0;
    private Rect zoomRect;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setFlashMode(FlashFeature.FlashMode flashMode) {
        if (recorder != null) {
            recorder.setFlash(flashMode);
        }
    }

    /**
     * HDR goes to the camera only through the requests, which read it from the settings when they
     * are built, so nothing is sent here.
     */
    public void setHdrMode(HdrFeature.HdrMode hdrMode) {
    }

    /**
     * The portrait blur strength.
     */
    public void setPortraitParams(int strength) {
        if (recorder != null) {
            recorder.setPortraitBlurStrength(strength);
        }
    }

    public void setZoomRect(Rect zoomRect) {
        this.zoomRect = zoomRect;
        if (recorder != null) {
            recorder.setCropRegion(zoomRect);
        }
    }

    /**
     * The key, in the camera's zoom regions, of the crop region last set; null before any.
     */
    public Integer getZoomKey() {
        if (zoomRect != null && capabilities.getZoomRegions() != null) {
            for (Map.Entry<Integer, Rect> entry : capabilities.getZoomRegions().entrySet()) {
                if (zoomRect.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
