/*
 * Base for capture modes whose frames are written to files. submitRequest configures a single
 * request and passes it to the recorder for validation. captureContinuous and
 * stopContinuousCapture act only when the mode's continuous capture feature is on. SaveCallback
 * handles session events: it starts and stops feedback, reports progress to the UI and saves each
 * frame by image format, also sending YUV and JPEG frames to the bitmap processor. ValueListener
 * forwards extension session events to its own SaveCallback, so both paths save frames the same
 * way. Subclasses supply the save listener and may fill post-processing parameters.
 */
package com.teltario.camera2.capturemode;

import android.graphics.ImageFormat;

import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capability.CapabilityProvider;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.frame.FrameInfoRetainer;
import com.teltario.camera2.image.storage.ImageSaver;
import com.teltario.camera2.image.storage.ImageStorage;
import com.teltario.camera2.capture3.VideoRecorderBase;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.feature.ContinuousCaptureFeature;
import com.teltario.camera2.feature.FeatureSetting.FeatureType;
import com.teltario.camera2.feedback.FeedbackController;
import com.teltario.camera2.postprocess.PostProcessParams;
import com.teltario.camera2.util2.BitmapProcessor;

import java.io.File;

public abstract class FileSavingCaptureMode extends CameraModes {

    public FileSavingCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public boolean submitRequest(CaptureParams.CaptureParamsBuilder request) {
        // Stays false, and the recorder is not touched, when either the recorder or the request is
        // null.
        boolean added = false;
        if (recorder != null && request != null) {
            // Both steps edit the same builder before build() is called once; the result is
            // whatever validateParams returns.
            configureParams(request);
            configureCapture(request);
            added = recorder.validateParams(request.build());
        }
        return added;
    }

    /**
     * A burst starts only while continuous capture is on for the current mode; otherwise the call
     * does nothing. Uses configureRequest instead of configureParams.
     */
    public void captureContinuous(CaptureParams.CaptureParamsBuilder params) {
        if (recorder != null && params != null) {
            // The feature is read from the current mode info on each call, so if continuous
            // capture is off this call does nothing.
            if (getModeInfo().containsFeatureValue(FeatureType.CONTINUOUS_CAPTURE_FEATURE, ContinuousCaptureFeature.ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON)) {
                configureRequest(params);
                // The burst config is set after the request fields; subclasses change the burst
                // through setCaptureQuality, as GifCaptureMode does.
                setCaptureQuality(params);
                recorder.setRecordingParams(params.build());
            }
        }
    }

    protected void configureRequest(CaptureParams.CaptureParamsBuilder request) {
        request.setLocation(getLocation());
        request.setSceneSettings(getCaptureMode());
        // JPEG quality is fixed at 90 for every burst request built here.
        request.setJpegQuality(90);
    }

    public abstract VideoRecorderBase.SessionListener getSaveListener();

    protected void setCaptureQuality(CaptureParams.CaptureParamsBuilder params) {
        // The burst is built from the camera option's HDR setting value, passed to
        // BurstConfig.continuous.
        params.setBurst(CaptureParams.BurstConfig.continuous(getModeInfo().getCameraOption().getHdrSetting()));
    }

    public void stopContinuousCapture() {
        if (recorder != null) {
            // The preview is stopped only while continuous capture is on; otherwise the call has
            // no effect.
            if (getModeInfo().containsFeatureValue(FeatureType.CONTINUOUS_CAPTURE_FEATURE, ContinuousCaptureFeature.ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON)) {
                recorder.stopPreview();
            }
        }
    }

    /**
     * Picture listener that saves each taken frame the way SaveCallback saves burst frames.
     */
    protected class ValueListener extends ExtSessionAdapter {
        /**
         * Each ValueListener owns a separate SaveCallback, distinct from the mode's save listener
         * instance.
         */
        private final SaveCallback saveCallback = new SaveCallback();

        @Override
        public void onExtStarted() {
            saveCallback.onSessionStarted();
        }

        @Override
        public void onExtProgress(int total, int current, FrameInfoRetainer frameInfoRetainer) {
            saveCallback.onSessionProgress(total, current, frameInfoRetainer);
        }

        @Override
        public void onExtStopped() {
            saveCallback.onSessionStopped();
        }
    }

    /**
     * Post-processing parameters for a frame taken with the given request.
     */
    protected PostProcessParams createPostProcessParams(CaptureParams captureParams) {
        PostProcessParams.Builder builder = new PostProcessParams.Builder();
        // The subclass hook fills the builder before it is built; the default leaves it empty.
        applyPostProcessParams(builder, captureParams);
        return builder.build();
    }

    /**
     * Nothing is post-processed by default.
     */
    protected void applyPostProcessParams(PostProcessParams.Builder builder, CaptureParams captureParams) {
    }

    /**
     * Only the first frame of a picture is turned into the thumbnail.
     */
    protected boolean shouldProcessFrame(CaptureParams.BurstConfig burst, int index) {
        // The burst argument is not used here, but subclasses overriding this method may use it.
        return index == 1;
    }

    protected class SaveCallback implements VideoRecorderBase.SessionListener {

        @Override
        public void onSessionStarted() {
            // The 4 passed here must match the stop(4) in onSessionStopped.
            FeedbackController.getInstance().start(activity, 4);
        }

        @Override
        public void onSessionProgress(int count, int target, FrameInfoRetainer image) {
            // Progress events without an image are dropped without updating the UI.
            if (image == null) return;

            // The UI gets the count and target before the frame is saved.
            uiMessenger.notifySizeChanged(count, target);

            try {
                boolean flash = false;
                // If there is no request, flash counts as off and the description passed to the
                // file name is null.
                CaptureParams request = getCaptureParams(image);
                if (request != null && request.isFlashEnabled()) {
                    flash = true;
                }

                // Formats other than RAW_SENSOR, YUV_420_888 and JPEG fall through every branch
                // and are not saved.
                int format = getImageFormat(image);
                String desc = request == null ? null : request.getDescription();
                // Raw frames are saved as they are; YUV and JPEG frames are also handed to the processor
                if (ImageFormat.RAW_SENSOR == format) {
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                } else if (ImageFormat.YUV_420_888 == format) {
                    // image.acquire() is called once for each consumer; the processor gets the
                    // frame before the file is saved.
                    BitmapProcessor.getInstance().processYuvAsync(uiMessenger, image.acquire(), flash);
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                } else if (ImageFormat.JPEG == format) {
                    BitmapProcessor.getInstance().processBitmapAsync(uiMessenger, image.acquire(), flash);
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                }
            } catch (Exception e) {
                // An error on one frame is printed and swallowed, so later frames are still
                // handled.
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionStopped() {
            // The UI is told the preview stopped before feedback is stopped.
            uiMessenger.notifyPreviewStop();
            FeedbackController.getInstance().stop(4);
        }
    }
}
