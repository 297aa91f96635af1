/*
 * Takes a still burst during video. Each supplied request config is marked with the video-snapshot
 * intent, routed to the ImageReaderHolder's surface, and sent as a single captureBurst. A
 * FrameMatcher receives both the images and the capture callbacks and reports to a FinishHandler.
 * The FinishHandler closes the matcher when the sequence ends or yields an empty picture, and
 * notifyCompleted closes it as well.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.util.LinkedList;
import java.util.List;

public class BurstCapture extends CaptureCommand {
    private final CameraCaptureSession session;
    private final ImageReaderHolder requestBuilder;
    private final FrameMatcher processor;
    private final FinishHandler finisher;

    private final int captureCount;
    private final CameraCharacteristics characteristics;
    private final List<CaptureRequestConfig> requests;

    public BurstCapture(CameraCaptureSession session, Handler handler, ImageReaderHolder requestBuilder,
                        CameraCharacteristics cameraInfo, CaptureParams params, List<CaptureRequestConfig> reqs,
                        int tplt) {
        // The tplt argument is kept as captureCount and later passed to build as the request
        // template.
        super(handler, params);
        this.session = session;
        this.requestBuilder = requestBuilder;
        // Both the finisher and the matcher expect params.getBurstCount() frames; this should
        // agree with the size of reqs.
        this.finisher = new FinishHandler(params.getBurstCount());
        this.processor = new FrameMatcher(cameraInfo, params, params.getBurstCount(), null);
        this.processor.setListener(finisher);
        this.characteristics = cameraInfo;
        this.requests = reqs;
        this.captureCount = tplt;
    }

    /**
     * An empty picture closes the matcher and also reports a capture failure; a normal sequence
     * end only closes the matcher.
     */
    private class FinishHandler extends CaptureCallbackAdapter {
        public FinishHandler(int total) {
            super(total);
        }

        @Override
        public void onSequenceFinished() {
            super.onSequenceFinished();
            processor.close();
        }

        @Override
        protected void onEmptyPicture() {
            super.onEmptyPicture();
            processor.close();
            onCaptureFailed2();
        }
    }

    /**
     * Changes the caller's request configs in place, setting the intent and adding the reader
     * surface before each is built. The image listener is registered before the burst is
     * submitted, so no image arrives without a consumer.
     */
    private void submitBurst() throws CameraAccessException {
        requestBuilder.setImageListener(processor, getHandler());
        List<CaptureRequest> burst = new LinkedList<>();
        for (CaptureRequestConfig req : requests) {
            req.setParam(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_SNAPSHOT);
            req.addSurface(requestBuilder.getSurface());
            burst.add(req.build(captureCount).build());
        }
        // The matcher also acts as the capture callback, which lets it pair capture results with
        // images as they arrive.
        session.captureBurst(burst, processor, getHandler());
    }

    @Override
    public void execute() {
        try {
            submitBurst();
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            notifyCompleted();
        }
    }

    /**
     * The matcher can be closed here and again by FinishHandler, so close may run more than once
     * for one burst.
     */
    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        AppLog.logDebug("SnapshotOfVideo", "onFinished");
        processor.close();
    }

    /**
     * Always completes the command. The sequence-cancelled notice is sent only when the cancelled
     * argument is false.
     */
    @Override
    public void onFinish(boolean cancelled) {
        AppLog.logDebug("SnapshotOfVideo", "onCancelled");
        notifyCompleted();
        if (!cancelled) {
            notifyCaptureSequenceCancelled();
        }
    }
}
