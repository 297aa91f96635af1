/*
 * Runs scene detection on one frame. It loads UI settings, the frame buffer and capture info from
 * the frame's EXIF data into the library, runs the detection function, and calls back so the
 * service can read the results. readSceneResult collects the library's scene-detect outputs into a
 * SceneInfo, so it must run after process on the same handle.
 */
package com.teltario.camera2.dit.request;

import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;
import com.teltario.camera2.feature.FlashFeature;
import com.teltario.camera2.feature.HdrFeature.HdrMode;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.NumericConstants;

import dit.b;
import dit.c;
import dit.ditBSP;
import dit.e;
import dit.i;

public class SceneDetectRequest extends FilterRequest {

    public static class Builder extends FilterRequest.Builder {

        @Override
        public Builder setImage(FrameInfo image) {
            return (Builder) super.setImage(image);
        }

        @Override
        public Builder setFlashMode(FlashFeature.FlashMode flashMode) {
            return (Builder) super.setFlashMode(flashMode);
        }

        @Override
        public Builder setSceneMode(CaptureMode captureMode, HdrMode hdrMode) {
            return (Builder) super.setSceneMode(captureMode, hdrMode);
        }

        @Override
        public Builder setCallback(Callback callback) {
            return (Builder) super.setCallback(callback);
        }

        public SceneDetectRequest build() {
            // Arguments bind by position: the resolved scene mode fills the uiMode slot, the
            // builder's uiMode fills optimizationMode, and no second image is carried.
            SceneDetectRequest request = new SceneDetectRequest(
                    sceneMode,
                    flashMode,
                    uiMode,
                    image,
                    null);
            request.setCallback(callback);
            return request;
        }

    }

    private SceneDetectRequest(
            int uiMode,
            int flashMode,
            int optimizationMode,
            FrameInfo image,
            FrameInfo secondImage) {
        super(uiMode, flashMode, optimizationMode, image, secondImage);
    }

    @Override
    public void process(ditBSP dit) {
        // A request built without a frame does nothing and never invokes its callback, so no scene
        // result is read for it.
        if (image == null) {
            return;
        }

        AppLog.logDebug("DITLibSceneDetectRequest", "Begin to do DITSceneDetect");

        dit.setUIParam(uiMode,
                flashMode,
                optimizationMode);
        // The frame is described by width, height, row stride and row count with the image
        // buffer's bytes; the remaining buffer arguments are null.
        dit.setFrameInfo(e.SCENE_DETECT_INPUT.a(),
                image.getWidth(),
                image.getHeight(),
                image.getRowStride(),
                image.getRowCount(),
                image.getImageBuffer().getBytes(),
                null,
                null,
                null);

        FrameInfo.ExifData exif = image.getExif();
        // zoom is the rotation source's buffer size divided by 100, and only values above 1 set
        // the flag to TRUE. Example: 150 gives 1.5 and TRUE, while 100 gives 1.0 and FALSE.
        float zoom = image.getRotationSource().getBufferSize() / 100.0f;
        c zoomRatio = (zoom > 1.0) ? c.TRUE : c.FALSE;

        // expTime stays 0 when the EXIF GPS timestamp is absent; otherwise it is that value
        // divided by nanosPerSecond. A missing ISO is sent as 0.
        float expTime = 0.0f;
        if (exif.getGpsTimestamp() != null) {
            expTime = exif.getGpsTimestamp().floatValue() / NumericConstants.nanosPerSecond.floatValue();
        }
        dit.setCaptureInfo(exif.getIso() == null ? 0 : exif.getIso(),
                expTime,
                zoom,
                zoomRatio.a(),
                c.TRUE.a());

        Integer aeState = exif.getAeState();
        // A missing AE state is sent as 0.
        if (aeState != null) {
            dit.setIntParam(b.POSTPROCESS_FLASH_STATUS.a(), aeState);
        } else {
            dit.setIntParam(b.POSTPROCESS_FLASH_STATUS.a(), 0);
        }

        int func = 0x14;
        dit.runFunc(func, 0);

        // The callback runs inside process, before the service's release closes the frame, while
        // the handle still holds this run's results.
        if (callback != null) {
            callback.onProcessDone(this);
        }

        AppLog.logDebug("DITLibSceneDetectRequest", "DITSceneDetect done");
    }

    @Override
    public int getType() {
        return SCENE_DETECT;
    }

    /**
     * Only reads results already held by the handle, so it must follow process on the same handle.
     * Each value is passed to the SceneInfo setters as read, and the capture numbers stay a
     * string.
     */
    public SceneInfo readSceneResult(ditBSP dit) {

        // retrieve DSP detect result parameters
        int sceneId = dit.getIntParam(b.POSTPROCESS_FRAME_STATUS_ID.a());
        int hint = dit.getSceneDetectResult(i.SCENE_HINT.a());
        int all = dit.getIntParam(b.SDRESULT_AUTOLL.a());
        int preFlag = dit.getIntParam(b.SDRESULT_PRE_FLAG.a());
        int preNumber = dit.getIntParam(b.SDRESULT_PRE_NUMBER.a());
        int postFlag = dit.getIntParam(b.SDRESULT_POST_FLAG.a());
        int postNumber = dit.getIntParam(b.SDRESULT_POST_NUMBER.a());
        int flashNeed = dit.getIntParam(b.FLASH_NEEDED_WITHOUT_UI.a());
        String capNumbers = dit.getStringParam(b.SDRESULT_CAP_NUMBERS.a());
        int ssThld = dit.getIntParam(b.SHUTTER_SPEED_THRESHOLD_FOR_DISABLE_HDR.a());

        // parse detect result
        SceneInfo result = new SceneInfo(sceneId);
        result.setSceneHint(hint);
        result.setAll(all);
        result.setPreProcessAlg(preFlag);
        result.setPreProcessFrameCount(preNumber);
        result.setPostProcessAlg(postFlag);
        result.setPostProcessFrameCount(postNumber);
        result.setFlashNeeded(flashNeed);
        result.setHdrFrameCount(capNumbers);
        result.setShutterSpeedThreshold(ssThld);

        return result;
    }
}
