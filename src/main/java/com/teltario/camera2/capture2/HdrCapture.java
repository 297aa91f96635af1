/*
 * Runs an HDR still capture as a series of single captures, each taken after the repeating request
 * has settled at its own exposure compensation. execute first triggers or cancels auto-focus and
 * pauses preview frame processing. Then, for each index i, it waits for exposureCompensations[i]
 * and submits requests[i] through a FrameMatcher. The matcher pairs results with images and
 * reports them to an HdrCallback that counts the burst. The matcher is closed when that count
 * finishes, when an empty picture is reported, or when the command completes.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.capture.trigger.AfTriggerListener;
import com.teltario.camera2.capture.trigger.ExposureCompensationListener;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.util.List;

/**
 * Camera2 command executing still image capture with HDR
 */
public class HdrCapture extends CaptureCommand {

    private final CameraCaptureSession session;
    private final ImageReaderHolder sequencer;

    private final FrameMatcher frameMatcher;
    private final HdrCallback hdrCallback;

    private final CaptureRequestConfig requestTemplate;

    private final List<CaptureRequestConfig> requests;
    private final int templateId;
    private final int requestFlags;
    private final boolean autoFocus; // Trigger auto-focus before HDR sequence.

    /**
     * Indexed in step with requests, so it must hold at least requests.size() values.
     */
    private int[] exposureCompensations;
    private PreviewFrameProcessor.ProcessingControl listener2;

    public HdrCapture(
            CameraCaptureSession session,
            Handler handler,
            ImageReaderHolder sequencer,
            CameraCharacteristics characteristics,
            CaptureParams config,
            CaptureRequestConfig requestTemplate,
            List<CaptureRequestConfig> requests,
            int templateId,
            int requestFlags,
            boolean needFocus,
            int[] exposureCompenstations, PreviewFrameProcessor.ProcessingControl listener2
    ) {
        super(handler, config);
        this.session = session;
        this.sequencer = sequencer;
        // The callback and the matcher are both sized by the burst count. The matcher gets no
        // BufferPool, so each frame's data is copied into an unpooled buffer.
        this.hdrCallback = new HdrCapture.HdrCallback(config.getBurstCount());
        this.frameMatcher = new FrameMatcher(characteristics, config, config.getBurstCount(), null);
        this.frameMatcher.setListener(hdrCallback);
        this.requestTemplate = createBaseRequest(requestTemplate);
        this.requests = requests;
        this.templateId = templateId;
        this.requestFlags = requestFlags;
        this.autoFocus = needFocus;
        this.exposureCompensations = exposureCompenstations;
        this.listener2 = listener2;
    }

    /**
     * Partial and total results both go to onResult, so a waiting listener can react before the
     * total result arrives.
     */
    private static CameraCaptureSession.CaptureCallback wrapCallback(
            Callback<CaptureResult, CaptureFailure> callback
    ) {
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
     * Builds a new config with auto control and auto-focus modes, both triggers idle and AE
     * unlocked. Repeating requests built from it fire no triggers and let AE move to each new
     * compensation target.
     */
    private static CaptureRequestConfig createBaseRequest(CaptureRequestConfig request) {
        CaptureRequestConfig base = new CaptureRequestConfig(request);
        base.setParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        base.setParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        base.setParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        base.setParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        base.setParam(CaptureRequest.CONTROL_AE_LOCK, false);
        return base;
    }

    /**
     * Replaces the repeating request with one that carries the new compensation, then waits on the
     * listener before returning. The next capture therefore starts from the settled exposure.
     */
    private void setExposureCompensation(int value) throws CameraAccessException, InterruptedException {
        ExposureCompensationListener listener = new ExposureCompensationListener(value);
        CaptureRequestConfig snapshotRequest = requestTemplate;
        CaptureRequest.Builder b = snapshotRequest.build(templateId);
        b.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
        session.setRepeatingRequest(b.build(), wrapCallback(listener), getHandler());
        listener.waitForTargetCompensation();
    }

    /**
     * The image listener is set before each capture, so the reader's images reach the same
     * FrameMatcher that receives the result callbacks.
     */
    private void submitRequest(CaptureRequest request) throws CameraAccessException {
        sequencer.setImageListener(frameMatcher, getHandler());
        session.capture(request, frameMatcher, getHandler());
    }

    /**
     * The repeating request with the listener is installed first, so results keep arriving after
     * the one-shot AF_TRIGGER_START capture. The wait is bounded by Command.DEFAULT_TIMEOUT.
     */
    private void triggerAutoFocusCapture() throws CameraAccessException, InterruptedException {
        AfTriggerListener listener = new AfTriggerListener();
        CaptureRequestConfig snapshotRequest = requestTemplate;
        CaptureRequest.Builder b = snapshotRequest.build(templateId);
        session.setRepeatingRequest(b.build(), wrapCallback(listener), getHandler());
        b = snapshotRequest.build(templateId);
        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        session.capture(b.build(), wrapCallback(listener), getHandler());
        listener.waitForFocus(
                Command.DEFAULT_TIMEOUT,
                0);
    }

    /**
     * A single capture with the trigger idle and no callback; nothing waits for it.
     */
    private void cancelAutoFocus() throws CameraAccessException {
        CaptureRequestConfig snapshotRequest = requestTemplate;
        CaptureRequest.Builder b = snapshotRequest.build(templateId);
        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        session.capture(b.build(), null, getHandler());
    }

    /**
     * Any caught exception ends the loop early. A failure is reported only if the command was not
     * cancelled, and preview processing is resumed on every exit.
     */
    @Override
    public void execute() {
        try {
            if (autoFocus) {
                triggerAutoFocusCapture();
            } else {
                cancelAutoFocus();
            }
            if (listener2 != null) {
                listener2.pause();
            }
            for (int i = 0; i < requests.size(); i++) {
                // Because each iteration waits for the compensation before its capture, the
                // captures are taken one exposure at a time.
                setExposureCompensation(exposureCompensations[i]);
                // Submit HDR request with given index
                submitRequest(requests.get(i).build(requestFlags).build());
            }
        } catch (IllegalArgumentException
                | IllegalMonitorStateException
                | InterruptedException
                | CameraAccessException
                | IllegalStateException ex) {
            ex.printStackTrace();
            if (!isCancelled()) {
                notifyCaptureSequenceFailed();
            }
        } finally {
            if (listener2 != null) {
                listener2.resume();
            }
        }
    }

    /**
     * Both a successful and an unsuccessful run notify completion, which closes the matcher. An
     * unsuccessful run also reports the sequence as cancelled.
     */
    @Override
    public void onFinish(boolean success) {
        AppLog.logDebug("HDRCapture", "onCancelled");
        notifyCompleted();
        if (!success) {
            notifyCaptureSequenceCancelled();
        }
    }

    /**
     * close returns early once closed, so closing here after HdrCallback has already closed the
     * matcher has no further effect.
     */
    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        AppLog.logDebug("HDRCapture", "onFinished");
        frameMatcher.close();
    }

    /**
     * Extends the counting adapter so that the end of the burst or an empty picture closes the
     * matcher. An empty picture is also reported as a capture failure.
     */
    private class HdrCallback extends CaptureCallbackAdapter {

        public HdrCallback(int count) {
            super(count);
        }

        @Override
        public void onSequenceFinished() {
            super.onSequenceFinished();
            frameMatcher.close();
        }

        @Override
        protected void onEmptyPicture() {
            super.onEmptyPicture();
            frameMatcher.close();
            onCaptureFailed2();
        }
    }
}
