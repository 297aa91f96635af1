/*
 * Base for work items run on the library worker. Each carries UI, flash and optimization ints, an
 * input frame, an optional second frame and a completion callback. Subclasses implement process
 * against the library handle and report a type constant that the service uses to replace, throttle
 * or purge queued requests. release closes the input frame, and releaseSecondImage closes the
 * second one separately.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature.HdrMode;

import dit.d;
import dit.ditBSP;
import dit.g;

public abstract class FilterRequest {

    public interface Callback {
        void onProcessDone(FilterRequest request);
    }

    /**
     * Collects settings shared by all request builders; each subclass's build decides which of
     * them reach the request.
     */
    public static abstract class Builder {

        /**
         * Starting values used when the matching setter is not called; flash 2 equals the value
         * setFlashMode gives to unlisted modes.
         */
        protected int sceneMode = 0;
        protected int flashMode = 2;
        protected int uiMode = 2;
        protected FrameInfo image = null;
        protected FrameInfo secondImage = null;
        protected boolean enabled = true;
        protected Callback callback = null;

        /**
         * HDR_ON overrides the capture mode and yields 2; otherwise modes map to fixed ints, and
         * unlisted modes fall back to 0 as auto does. Example: PRO_VIDEO_MODE gives 1 with HDR off
         * and 2 with HDR_ON.
         */
        private static int resolveSceneMode(CaptureMode captureMode,
                                            HdrMode hdrMode) {
            if (hdrMode == HdrMode.HDR_ON) {
                return 2;
            } else {
                switch (captureMode) {
                    case AUTO_CAPTURE_MODE:
                    case AUTO_VIDEO_MODE:
                    case INTENT_CAPTURE_MODE:
                    case INTENT_VIDEO_MODE:
                    case INTENT_QRCODE_MODE:
                        return 0;
                    case PRO_CAPTURE_MODE:
                    case PRO_VIDEO_MODE:
                        return 1;
                    case BEAUTY_VIDEO_MODE:
                    case BEAUTY_CAPTURE_MODE:
                        return 3;
                    case SUPER_RESOLUTION_CAPTURE_MODE:
                        return 4;
                    case GIF_CAPTURE_MODE:
                        return 9;
                    case PANORAMA_CAPTURE_MODE:
                        return 10;
                    case SLOW_MOTION_VIDEO_MODE:
                        return 15;
                    case TIME_LAPSE_VIDEO_MODE:
                        return 16;
                    case SELFIE_PANORAMA_CAPTURE_MODE:
                        return 17;
                    default:
                        return 0;
                }
            }
        }

        public Builder setImage(FrameInfo image) {
            this.image = image;
            return this;
        }

        /**
         * FLASH_DISABLED and FLASH_OFF both map to 0, FLASH_ON maps to 1, and every other mode
         * maps to 2.
         */
        public Builder setFlashMode(FlashFeature.FlashMode flashMode) {
            switch (flashMode) {
                case FLASH_DISABLED:
                case FLASH_OFF:
                    this.flashMode = 0;
                    break;
                case FLASH_ON:
                    this.flashMode = 1;
                    break;
                default:
                    this.flashMode = 2;
                    break;
            }
            return this;
        }

        public Builder setSceneMode(
                CaptureMode captureMode,
                HdrMode hdrMode) {
            this.sceneMode = resolveSceneMode(captureMode, hdrMode);
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Type codes returned by getType; FilterChainService compares them to decide which queued
     * requests to replace or drop.
     */
    public static final int LIB_INIT = 1;
    public static final int SCENE_DETECT = 2;
    public static final int FILTERCHAIN_CHAIN = 3;

    /**
     * Defaults come from the library's own enum constants and are used by the no-argument
     * constructor.
     */
    protected static final int defaultFlashMode = d.FLASH_OFF.a();
    protected static final int defaultOptimization = g.OPTIMIZATION_AUTO.a();

    protected int uiMode = 0;
    protected int flashMode = defaultFlashMode;
    protected int optimizationMode = defaultOptimization;
    protected FrameInfo image = null;
    /**
     * release leaves this open; ChainProcessRequest keeps its output frame here.
     */
    protected FrameInfo secondImage = null;
    protected boolean enabled = true;
    protected Callback callback = null;

    protected FilterRequest() {
        this(
                0,
                defaultFlashMode,
                defaultOptimization,
                null,
                null);
    }

    protected FilterRequest(
            int uiMode,
            int flashMode,
            int optimizationMode,
            FrameInfo image,
            FrameInfo secondImage) {
        this.uiMode = uiMode;
        this.flashMode = flashMode;
        this.optimizationMode = optimizationMode;
        this.image = image;
        this.secondImage = secondImage;
    }

    /**
     * Only the input frame is closed; the service calls this after process for each handled
     * request and also on requests it drops.
     */
    public void release() {
        if (image != null) {
            image.close();
        }
    }

    public void releaseSecondImage() {
        if (secondImage != null) {
            secondImage.close();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Called on the worker thread; implementations invoke the callback themselves when finished.
     */
    public abstract void process(ditBSP dit);

    public abstract int getType();
}
