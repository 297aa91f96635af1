/*
 * Runs a still capture in stages on one capture session. An optional autofocus trigger (or a
 * single plain request) comes first, then an optional AE precapture trigger, then a burst built
 * from the caller's raw request configs. Images from the preview and raw readers each go to their
 * own FrameMatcher, which also receives capture results through a fan-out callback. Raw pictures
 * pass through MainCaptureCallback into RawCaptureCallback, which also takes preview pictures
 * directly and counts both kinds against one total. Both matchers are closed when
 * RawCaptureCallback finishes its sequence or sees an empty picture, and when the command
 * completes.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.capture.frame.FrameInfo;
import com.teltario.camera2.capture.trigger.AeTriggerListener;
import com.teltario.camera2.capture.trigger.AfTriggerListener;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SensorRawCapture extends CaptureCommand {

    private static final String TAG = "SensorRawCapture";

    private final int burstTemplateId;

    /**
     * Forwards each capture event to every wrapped callback in list order, so one burst reports to
     * both matchers. A null array gives an empty fan-out.
     */
    private class CallbackFanout extends CameraCaptureSession.CaptureCallback {

        private final LinkedList<CameraCaptureSession.CaptureCallback> callbacks = new LinkedList<>();

        public CallbackFanout(CameraCaptureSession.CaptureCallback[] callbacks) {
            if(callbacks != null) {
                for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                    this.callbacks.add(callback);
                }
            }
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureCompleted(session, request, result);
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureFailed(session, request, failure);
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
            for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureProgressed(session, request, partialResult);
            }
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
            for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureSequenceAborted(session, sequenceId);
            }
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            for (CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
            }
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            for(CameraCaptureSession.CaptureCallback callback : callbacks) {
                callback.onCaptureStarted(session, request, timestamp, frameNumber);
            }
        }

    }

    /**
     * Receives raw pictures from rawCallback and forwards only onImageReady. Its other events are
     * ignored, except that rawCallback is closed when this sequence finishes.
     */
    private class MainCaptureCallback extends CaptureCommand.CaptureCallbackAdapter {

        public MainCaptureCallback(int burstCount) {
            super(burstCount);
        }

        @Override
        protected void onEmptyPicture() {

        }

        @Override
        public void onCaptureStarted2() {

        }

        @Override
        public void onImageReady(int sequence, int total, FrameInfo frame) {
            rawCaptureCallback.onImageReady(sequence, total, frame);
        }

        @Override
        public void onAborted() {

        }

        @Override
        public void onSequenceFinished() {
            rawCallback.close();
        }

        @Override
        public void onCaptureFailed2() {

        }

    }

    /**
     * Collects both preview and raw pictures. When its sequence ends, or a picture comes back
     * empty, it closes both matchers; an empty picture is also reported as a failure.
     */
    private class RawCaptureCallback extends CaptureCommand.CaptureCallbackAdapter {

        public RawCaptureCallback(int burstCount) {
            super(burstCount);
        }

        @Override
        public void onSequenceFinished() {
            super.onSequenceFinished();
            previewCallback.close();
            rawCallback.close();
        }

        @Override
        protected void onEmptyPicture() {
            super.onEmptyPicture();
            previewCallback.close();
            rawCallback.close();
            onCaptureFailed2();
        }

    }

    /**
     * Caller's raw burst configs; captureBurst changes them in place.
     */
    private final List<CaptureRequestConfig> requests;
    /**
     * Copy of the caller's config with defaults applied, used for the autofocus, precapture and
     * single requests.
     */
    private final CaptureRequestConfig requestConfig;
    private final FrameMatcher previewCallback;
    private final FrameMatcher rawCallback;
    private final CallbackFanout callbackFanout;
    private final CameraCaptureSession session;
    private final ImageReaderHolder rawReader;
    private final ImageReaderHolder previewReader;
    private final MainCaptureCallback mainCallback;
    private final RawCaptureCallback rawCaptureCallback;
    private final CameraCharacteristics characteristics;
    private final int templateId;
    private final boolean usePrecapture;
    private final boolean useAutoFocus;

    public SensorRawCapture(CameraCaptureSession session, Handler handler,
                            ImageReaderHolder previewReader, ImageReaderHolder rawReader,
                            CameraCharacteristics characteristics, CaptureParams captureParams,
                            CaptureRequestConfig requestConfig, List<CaptureRequestConfig> rawRequests,
                            int templateId, int burstTemplateId, boolean useAutoFocus, boolean usePrecapture) {
        super(handler, captureParams);
        this.session = session;
        this.previewReader = previewReader;
        this.rawReader = rawReader;

        // The number of raw requests that target the raw reader becomes the raw burst size.
        int burstCount2 = countTargetSurfaces(rawReader, rawRequests);
        CaptureParams mainCaptureParams = new CaptureParams.CaptureParamsBuilder()
                .setCameraId(captureParams.getCameraId())
                .setLocation(captureParams.getLocation())
                .setJpegQuality(captureParams.getJpegQuality())
                .setTitle(captureParams.getTitle())
                .setSceneSettings(captureParams.getSceneSettings())
                .setBurst(CaptureParams.BurstConfig.multiple(burstCount2))
                .build();
        this.mainCallback = new MainCaptureCallback(mainCaptureParams.getBurstCount());
        this.rawCallback = new FrameMatcher(characteristics, mainCaptureParams, mainCaptureParams.getBurstCount(), null);
        this.rawCallback.setListener(mainCallback);
        // RawCaptureCallback counts preview and raw pictures together; for example, a preview
        // burst of 1 plus a raw burst of 3 gives 4.
        int burstCount = captureParams.getBurstCount() + mainCaptureParams.getBurstCount();
        this.rawCaptureCallback = new RawCaptureCallback(burstCount);
        this.previewCallback = new FrameMatcher(characteristics, captureParams, burstCount, null);
        this.previewCallback.setListener(rawCaptureCallback);
        // For every event the preview matcher is notified before the raw matcher.
        this.callbackFanout = new CallbackFanout(new CameraCaptureSession.CaptureCallback[] { previewCallback, rawCallback });
        this.characteristics = characteristics;
        this.requestConfig = withDefaults(requestConfig);
        this.requests = rawRequests;
        this.templateId = templateId;
        this.burstTemplateId = burstTemplateId;
        this.usePrecapture = usePrecapture;
        this.useAutoFocus = useAutoFocus;
    }

    /**
     * Compares each target by reference with the reader's surface and counts per target, so a
     * request naming it twice counts twice and a request without it adds nothing. For example, one
     * request targeting the raw and preview surfaces and one targeting only raw give 2.
     */
    private int countTargetSurfaces(ImageReaderHolder imageReader, List<CaptureRequestConfig> requests) {
        int count = 0;
        List<Surface> surfaces = new ArrayList<>();
        for(CaptureRequestConfig config : requests) {
            surfaces.clear();
            config.copySurfaces(surfaces);
            for(Surface surface : surfaces) {
                if(imageReader.getSurface() == surface) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adapts a two-method Callback to the session callback. Partial and total results both go to
     * onResult, so a listener can react before the capture completes.
     */
    private static CameraCaptureSession.CaptureCallback createCallback(final Callback<CaptureResult, CaptureFailure> callback) {
        return new CameraCaptureSession.CaptureCallback() {

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                callback.onResult(result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                callback.onFailure(failure);
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
                super.onCaptureProgressed(session, request, partialResult);
                callback.onResult(partialResult);
            }

        };
    }

    /**
     * Works on a copy so the caller's config keeps its own values. The idle triggers stop the
     * repeating request and later requests built from this config from firing AF or AE again.
     */
    private static CaptureRequestConfig withDefaults(CaptureRequestConfig requestConfig) {
        CaptureRequestConfig config = new CaptureRequestConfig(requestConfig);
        config.setParam(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        config.setParam(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
        config.setParam(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        config.setParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return config;
    }

    /**
     * Starts a repeating request so that results keep reaching afListener, then sends one request
     * with the AF start trigger and waits on the listener with DEFAULT_TIMEOUT.
     */
    private void captureWithAutoFocus() throws CameraAccessException, InterruptedException {
        AfTriggerListener afListener = new AfTriggerListener();
        CaptureRequest.Builder repeatingRequest = requestConfig.build(templateId);
        session.setRepeatingRequest(repeatingRequest.build(), createCallback(afListener), getHandler());

        CaptureRequest.Builder afRequest = requestConfig.build(templateId);
        afRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);// CONTROL_AF_TRIGGER_START just triggers focusing once
        session.capture(afRequest.build(), createCallback(afListener), getHandler());

        afListener.waitForFocus(Command.DEFAULT_TIMEOUT, 0);
    }

    /**
     * Follows the same pattern as autofocus, using the AE precapture trigger and aeListener.
     */
    private void captureWithPrecapture() throws CameraAccessException, InterruptedException {
        AeTriggerListener aeListener = new AeTriggerListener();

        CaptureRequest.Builder repeatingRequest = requestConfig.build(templateId);
        session.setRepeatingRequest(repeatingRequest.build(), createCallback(aeListener), getHandler());

        CaptureRequest.Builder aeRequest = requestConfig.build(templateId);
        aeRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        session.capture(aeRequest.build(), createCallback(aeListener), getHandler());
        aeListener.isFlashRequired();
    }

    private void captureBurst() throws CameraAccessException {
        // Attached just before the burst, so images from both readers go to the matchers from here
        // on.
        previewReader.setImageListener(previewCallback, getHandler());
        rawReader.setImageListener(rawCallback, getHandler());
        List<CaptureRequest> burstRequests = new LinkedList<>();
        for(CaptureRequestConfig config : requests) {
            // Set on the caller's config objects in place, so the intent stays set on them after
            // this call.
            config.setParam(CaptureRequest.CONTROL_CAPTURE_INTENT, CameraMetadata.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            CaptureRequest.Builder builder = config.build(burstTemplateId);
            burstRequests.add(builder.build());
        }
        session.captureBurst(burstRequests, callbackFanout, getHandler());

    }

    /**
     * Used when autofocus is off: one request built from the default config, with no callback.
     */
    private void captureSingle() throws CameraAccessException {
        CaptureRequest.Builder afRequest = requestConfig.build(templateId);
        afRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        session.capture(afRequest.build(), null, getHandler());
    }

    /**
     * The stages run in order on the calling thread. Any listed exception stops the rest, and
     * failure is reported only when the command has not been cancelled.
     */
    @Override
    public void execute() {
        try {
            if (useAutoFocus) {
                captureWithAutoFocus();
            } else {
                captureSingle();
            }
            if (usePrecapture) {
                captureWithPrecapture();
            }
            captureBurst();
        } catch (IllegalArgumentException | IllegalMonitorStateException | InterruptedException |
                 CameraAccessException | IllegalStateException exception) {
            exception.printStackTrace();
            if(!isCancelled()) {
                notifyCaptureSequenceFailed();
            }
        }
    }

    /**
     * Always notifies completion, which closes both matchers; an unsuccessful finish also reports
     * cancellation.
     */
    @Override
    public void onFinish(boolean successful) {
        AppLog.logDebug(TAG, "onCancelled");
        notifyCompleted();
        if (!successful) {
            notifyCaptureSequenceCancelled();
        }
    }

    /**
     * Closes both matchers after the base notification has run.
     */
    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        AppLog.logDebug(TAG, "onFinished");
        previewCallback.close();
        rawCallback.close();
    }

}
