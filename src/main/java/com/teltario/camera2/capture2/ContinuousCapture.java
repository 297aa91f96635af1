/*
 * Runs repeated still captures on a camera session it creates itself. execute asks for a session
 * with the optional preview surface and a one-image JPEG reader; onConfigured stores it and starts
 * a repeating request that feeds only the reader until auto-exposure stops searching.
 * AeWaitCallback then switches to the preview repeating request and issues the first still
 * capture, and each time the session's capture queue empties another one follows. Reader images
 * and capture results go to the frame matcher, which reports to PreviewTask. The session field
 * gates every request: stopPreview clears it first, and onClosed then reports completion and
 * releases the reader, matcher and tracker.
 */
package com.teltario.camera2.capture2;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class ContinuousCapture extends CaptureCommand {

    private static final String TAG = "ContinuousCapture";

    private final CameraDevice cameraDevice;
    /**
     * Its surface is a target of the AE-wait and still requests, but not of the preview repeating
     * request, which targets only the preview surface.
     */
    private final ImageReaderHolder reader;
    /**
     * May be null; then the session has only the reader output and requests skip this target.
     */
    private final Surface surface;
    /**
     * Set in onConfigured and cleared by stopPreview; each request method copies it to a local and
     * returns when it is null.
     */
    private CameraCaptureSession session;
    private final PreviewTask previewTask;
    private final FrameMatcher repeater;
    /**
     * Holds per-session ready state so stopPreview can block after stopRepeating until onReady
     * marks the session ready again.
     */
    private SessionReadyTracker sessionTracker;
    private final CameraCharacteristics characteristics;
    private final CaptureRequestConfig requestFactory;
    /**
     * Template for the AE-wait and preview repeating requests; still captures use
     * TEMPLATE_STILL_CAPTURE instead.
     */
    private final int templateType;

    public ContinuousCapture(CameraDevice cameraDevice, Handler cameraHandler, Surface surface, Size imageSize, CameraCharacteristics characteristics, CaptureParams param, CaptureRequestConfig requestFactory, int type) {
        super(cameraHandler, param);
        this.cameraDevice = cameraDevice;
        this.surface = surface;
        // With maxImages set to 1, the reader holds a single JPEG at a time.
        this.reader = new ImageReaderHolder(ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 1));

        this.previewTask = new PreviewTask(param.getBurstCount());
        // repeater is registered as callback for the preview and capture requests
        this.repeater = new FrameMatcher(characteristics, param, 10, null);
        this.repeater.setListener(previewTask);
        this.sessionTracker = new SessionReadyTracker();

        this.characteristics = characteristics;
        this.requestFactory = requestFactory;
        this.templateType = type;
    }

    /**
     * Partial and total results both reach onResult, so a listener sees, and counts, partial
     * results too.
     */
    private static CameraCaptureSession.CaptureCallback createCaptureCallback(final Callback<CaptureResult, CaptureFailure> callback) {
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
     * Only requests the session; the outcome arrives later in sessionCallback on the command
     * handler, where onConfigured continues the flow and onConfigureFailed aborts.
     */
    private void startCapture() throws CameraAccessException {
        AppLog.logDebug(TAG, "startContinuousCapture: BEGIN");
        List<Surface> outputSurfaces = new LinkedList<Surface>();
        if (surface != null) {
            outputSurfaces.add(surface);
        }
        outputSurfaces.add(reader.getSurface());
        cameraDevice.createCaptureSession(outputSurfaces, sessionCallback, getHandler());
        AppLog.logDebug(TAG, "startContinuousCapture: END");
    }

    private void waitAeConverge() {
        AppLog.logDebug(TAG, "waitAEConvergeBeforePreview: BEGIN");
        final CameraCaptureSession session = this.session;
        if (session == null) return;

        // Clears the reader listener so frames taken while exposure settles are not passed to the
        // matcher.
        reader.setImageListener(null, null);
        try {
            CaptureRequest.Builder builder = requestFactory.build(templateType);
            builder.addTarget(reader.getSurface());
            // Each result feeds AeWaitCallback, which replaces this repeating request with the
            // preview one once exposure is ready.
            session.setRepeatingRequest(builder.build(), createCaptureCallback(new AeWaitCallback()), getHandler());
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            // Any failure to build or submit the request cancels the command and reports a failed
            // sequence.
            abort();
        }
        AppLog.logDebug(TAG, "waitAEConvergeBeforePreview: END");
    }

    private void startPreview() {
        AppLog.logDebug(TAG, "startPreview: BEGIN");
        CameraCaptureSession session = this.session;
        if (session == null) return;

        // From here on, reader images reach the matcher on the command handler.
        reader.setImageListener(repeater, getHandler());
        try {
            CaptureRequest.Builder builder = requestFactory.build(templateType);
            if (surface != null) {
                builder.addTarget(surface);
            }
            // The matcher receives the results of this request as well as the reader images.
            session.setRepeatingRequest(builder.build(), repeater, getHandler());
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            abort();
        }
        AppLog.logDebug(TAG, "startPreview: END");
    }

    private void stopPreview() {
        AppLog.logDebug(TAG, "stopPreview: BEGIN");
        if (session != null) {
            CameraCaptureSession session = this.session;
            // Clearing the field before stopping makes capture(), startPreview() and
            // waitAeConverge() return early if a callback runs during shutdown, so
            // onCaptureQueueEmpty queues no further capture.
            this.session = null;
            try {
                // Marked not ready before stopRepeating, so waitUntilReady waits for the onReady
                // that follows.
                sessionTracker.markNotReady(session);
                session.stopRepeating();
                sessionTracker.waitUntilReady(session);
            } catch (CameraAccessException | IllegalStateException e) {
                // ignored, the session is closed below
            }
            // Closed even if stopping failed; onClosed then reports completion.
            session.close();
        }
        AppLog.logDebug(TAG, "stopPreview: END");
    }

    private void capture() {
        AppLog.logDebug(TAG, "capture: BEGIN");
        final CameraCaptureSession session = this.session;
        // Ends the capture loop once the matcher is closed, which PreviewTask does when the
        // sequence finishes.
        if (session == null || repeater.isClosed()) return;

        try {
            // Targets both the preview surface and the reader, so each still JPEG lands in the
            // reader.
            CaptureRequest.Builder builder = requestFactory.build(CameraDevice.TEMPLATE_STILL_CAPTURE);
            if (surface != null) {
                builder.addTarget(surface);
            }
            builder.addTarget(reader.getSurface());
            session.capture(builder.build(), repeater, getHandler());
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            abort();
        }
        AppLog.logDebug(TAG, "capture: END");
    }

    /**
     * Closes the matcher when the sequence finishes, which ends the loop via the isClosed check in
     * capture(); on an empty picture it releases the matcher with true before the base handling.
     */
    private class PreviewTask extends CaptureCallbackAdapter {

        public PreviewTask(int burstCount) {
            super(burstCount);
        }

        @Override
        public void onSequenceFinished() {
            repeater.close();
            super.onSequenceFinished();
        }

        @Override
        protected void onEmptyPicture() {
            repeater.release(true);
            super.onEmptyPicture();
        }
    }

    // Waits until AE leaves the searching state (or gives up after 8 results), then starts preview and capture.
    private class AeWaitCallback implements Callback<CaptureResult, CaptureFailure> {
        /**
         * Makes the callback act only once: results of the still-running repeating request that
         * arrive after a failure or after the switch to preview are ignored.
         */
        private boolean done = false;
        /**
         * Partial results count too. The first result brings this to 7 and the eighth to 0, which
         * starts preview even while AE is still searching.
         */
        private int remainingChecks = 8;

        @Override
        public void onFailure(CaptureFailure failure) {
            if (!done) {
                done = true;
                abort();
            }
        }

        @Override
        public void onResult(CaptureResult result) {
            if (!done) {
                String message = null;
                // A null result skips the checks and starts preview at once.
                if (result != null) {
                    if (--remainingChecks <= 0) {
                        message = "AE waiting too long, abort it";
                    } else {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        // A missing AE state, as in a partial result without that key, counts as
                        // searching; any other state counts as ready.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
                            AppLog.logDebug(TAG, "AE in searching");
                            return;
                        } else {
                            message = "Ready to receive frame";
                        }
                    }
                    AppLog.logDebug(TAG, message);
                }
                done = true;
                // Preview must replace the AE-wait repeating request before the first still
                // capture; later captures come from onCaptureQueueEmpty.
                startPreview();
                capture();
            }
        }
    }

    CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onCaptureQueueEmpty(CameraCaptureSession session) {
            super.onCaptureQueueEmpty(session);
            AppLog.logDebug(TAG, "mCameraSessionCallback.onCaptureQueueEmpty");
            // Each empty queue queues the next still capture, until capture() finds the matcher
            // closed or the session field cleared.
            capture();
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            AppLog.logDebug(TAG, "mCameraSessionCallback.onClosed");
            // For configured sessions, completion is reported here, after the close requested by
            // stopPreview or onConfigured.
            sessionTracker.unregister(session);
            notifyCompleted();
            if (isCancelled()) {
                notifyCaptureSequenceCancelled();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            AppLog.logDebug(TAG, "mCameraSessionCallback.onConfigureFailed");
            abort();
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            AppLog.logDebug(TAG, "mCameraSessionCallback.onConfigured");
            if (isCancelled()) {
                // A command cancelled during configuration closes the session at once; onClosed
                // then reports completion and cancellation.
                session.close();
            } else {
                // Stored before waitAeConverge, which reads the field and returns if it is null.
                ContinuousCapture.this.session = session;
                sessionTracker.register(session);
                waitAeConverge();
            }
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            super.onReady(session);
            AppLog.logDebug(TAG, "mCameraSessionCallback.onReady");
            // Lets a stopPreview that is blocked in waitUntilReady go on to close the session.
            sessionTracker.markReady(session);
        }
    };

    /**
     * Failure is reported only while the command is not yet cancelled, so a failure after
     * cancellation is not reported as a failed sequence.
     */
    private void abort() {
        if (!isCancelled()) {
            cancel(true, null);
            notifyCaptureSequenceFailed();
        }
    }

    @Override
    public synchronized void execute() {
        try {
            startCapture();
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException e) {
            e.printStackTrace();
            abort();
        }
    }

    @Override
    protected void onFinish(boolean started) {
        AppLog.logDebug(TAG, "onCancelled");
        // With a live session, completion is left to onClosed after stopPreview closes it; without
        // one, completion and, if the command never started, cancellation are reported here.
        if (session != null) stopPreview();
        else {
            notifyCompleted();
            if (!started) {
                notifyCaptureSequenceCancelled();
            }
        }
    }

    @Override
    public synchronized void cancel(boolean started, Future<?> ft) {
        super.cancel(started, ft);
    }

    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        AppLog.logDebug(TAG, "onFinished");
        // Releases the tracker, then closes the matcher before the reader that feeds it images.
        sessionTracker.releaseAll();
        repeater.close();
        reader.close();
    }
}
