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
import com.teltario.camera2.util2.BitmapProcessor;

import java.io.File;

/**
 * Base for modes that save captured frames to files through SaveCallback. Subclasses supply the
 * save listener.
 */
public abstract class FileSavingCaptureMode extends CameraModes {

    public FileSavingCaptureMode(CapabilityProvider capabilities, CameraDefaults defaults) {
        super(capabilities, defaults);
    }

    @Override
    public boolean submitRequest(CaptureParams.CaptureParamsBuilder request) {
        boolean added = false;
        if (captureController != null && request != null) {
            applyCaptureRequest(request);
            applyExtraOptions(request);
            added = captureController.capture(request.build());
        }
        return added;
    }

    /**
     * A burst starts only while continuous capture is on for the current mode; otherwise the call
     * does nothing. Uses configureRequest instead of applyCaptureRequest.
     */
    public void captureContinuous(CaptureParams.CaptureParamsBuilder params) {
        if (captureController != null && params != null) {
            if (getCurrentMode().containsFeatureValue(FeatureType.CONTINUOUS_CAPTURE_FEATURE, ContinuousCaptureFeature.ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON)) {
                configureRequest(params);
                setCaptureQuality(params);
                captureController.startBurst(params.build());
            }
        }
    }

    protected void configureRequest(CaptureParams.CaptureParamsBuilder request) {
        request.setLocation(getLocation());
        request.setCaptureMode(getMode());
        // JPEG quality is fixed at 90 for every request configured here.
        request.setJpegQuality(90);
    }

    public abstract VideoRecorderBase.SessionListener getSaveListener();

    /**
     * Subclasses override this to choose the burst setup; by default it is built from the HDR
     * setting.
     */
    protected void setCaptureQuality(CaptureParams.CaptureParamsBuilder params) {
        params.setBurst(CaptureParams.BurstConfig.continuous(getCurrentMode().getCameraOption().getHdrSetting()));
    }

    /**
     * Uses the same continuous-capture check as captureContinuous, so stopBurst is called only
     * when that setting is on.
     */
    public void stopContinuousCapture() {
        if (captureController != null) {
            if (getCurrentMode().containsFeatureValue(FeatureType.CONTINUOUS_CAPTURE_FEATURE, ContinuousCaptureFeature.ContinuousCaptureMode.CONTINUOUS_CAPTURE_ON)) {
                captureController.stopBurst();
            }
        }
    }

    /**
     * Session listener that saves each frame to a file and starts and stops feedback around the
     * session.
     */
    protected class SaveCallback implements VideoRecorderBase.SessionListener {

        @Override
        public void onCaptureStarted() {
            // The 4 passed here must match the stop(4) in onCaptureFinished.
            FeedbackController.getInstance().start(activity, 4);
        }

        @Override
        public void onImageAvailable(int count, int target, FrameInfoRetainer image) {
            // Null frames are ignored.
            if (image == null) return;

            recorder.setPreviewSize(count, target);

            // Failures while saving are printed and swallowed, so one bad frame does not end the
            // session.
            try {
                boolean flash = false;
                // A null request means no flash and a null description.
                CaptureParams request = getCaptureRequest(image);
                if (request != null && request.isFlashEnabled()) {
                    flash = true;
                }

                int format = getImageFormat(image);
                String desc = request == null ? null : request.getDescription();
                // Raw frames are saved as they are; YUV and JPEG frames are also handed to the processor
                if (ImageFormat.RAW_SENSOR == format) {
                    // Only raw, YUV and JPEG frames are saved; any other format is ignored. Each
                    // use acquires the frame separately.
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                } else if (ImageFormat.YUV_420_888 == format) {
                    BitmapProcessor.getInstance().processYuvAsync(recorder, image.acquire(), flash);
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                } else if (ImageFormat.JPEG == format) {
                    BitmapProcessor.getInstance().processBitmapAsync(recorder, image.acquire(), flash);
                    File file = ImageStorage.getInstance().createOutputFileNamed(format, desc, target);
                    ImageSaver.getInstance().saveImage(image.acquire(), file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCaptureFinished() {
            recorder.shutdown();
            FeedbackController.getInstance().stop(4);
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
         * Returns null in the same cases, and also closes the acquired frame.
         */
        protected final CaptureParams getCaptureRequest(FrameInfoRetainer retainer) {
            CaptureParams result = null;

            FrameInfo info = retainer == null ? null : retainer.acquire();
            if (info != null) {
                result = info.getRotationSource();
                info.close();
            }
            return result;
        }
    }
}
