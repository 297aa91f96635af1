/*
 * Runs focus and exposure steps on a session that is already configured, then a still burst.
 * execute runs on the calling thread: it either fires an auto-focus trigger and waits for focus,
 * or sends one idle-trigger request with no callback, then optionally fires the AE precapture
 * trigger, and last submits the burst. Burst results and images from the supplied reader go to the
 * frame matcher, which reports to ConvergedTask, and the task closes the matcher when the sequence
 * ends. The session and reader are used here but never closed; completion only closes the matcher.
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
import com.teltario.camera2.capture.trigger.AeTriggerListener;
import com.teltario.camera2.capture.trigger.AfTriggerListener;
import com.teltario.camera2.capture4.CaptureParams;
import com.teltario.camera2.util2.AppLog;

import java.util.LinkedList;
import java.util.List;

public class ConvergedCapture extends CaptureCommand {

    private static final String TAG = "ConvergedCapture";

    private final CameraCaptureSession session;
    private final FrameMatcher repeater;
    private final ImageReaderHolder previewSender;
    private final ConvergedTask task;
    private final CameraCharacteristics characteristics;

    private final CaptureRequestConfig baseRequest;
    /**
     * Copy of the base config with auto control and AF modes and idle triggers; the focus,
     * exposure and single requests start from it, and each trigger is set only on a one-off
     * builder.
     */
    private final CaptureRequestConfig afRequest;
    /**
     * Changed in captureBurst: each config gets the still-capture intent before it is built.
     */
    private final List<CaptureRequestConfig> burstRequests;

    /**
     * Template for the focus, exposure and single requests; burstTemplate is used only for the
     * burst.
     */
    private final int templateType;
    private final int burstTemplate;

    private final boolean useAfSequence;
    private final boolean useAeSequence;

    public ConvergedCapture(
            CameraCaptureSession session,
            Handler handler,
            ImageReaderHolder previewSender,
            CameraCharacteristics characteristics,
            CaptureParams param,
            CaptureRequestConfig requestConfig,
            List<CaptureRequestConfig> burstRequests,
            int templateType,
            int burstTemplate,
            boolean useAfSequence,
            boolean useAeSequence) {

        super(handler, param);
        this.session = session;
        this.previewSender = previewSender;

        this.task = new ConvergedTask(param.getBurstCount());
        // Created with the burst count from the params.
        this.repeater = new FrameMatcher(characteristics, param, param.getBurstCount(), null);
        this.repeater.setListener(task);

        this.characteristics = characteristics;
        this.baseRequest = requestConfig;
        this.afRequest = applyPreviewDefaults(requestConfig);
        this.burstRequests = burstRequests;

        this.templateType = templateType;
        this.burstTemplate = burstTemplate;

        this.useAfSequence = useAfSequence;
        this.useAeSequence = useAeSequence;
    }

    /**
     * Partial results also go to onResult, so the trigger listeners see them as well as totals.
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

    private static CaptureRequestConfig applyPreviewDefaults(CaptureRequestConfig request) {
        // Works on a copy, so the caller's config keeps its own modes and triggers.
        CaptureRequestConfig afRequest = new CaptureRequestConfig(request);
        afRequest.setParam(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        afRequest.setParam(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // clear AF and AE trigger states
        afRequest.setParam(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        afRequest.setParam(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        return afRequest;
    }

    private void runAfSequence() throws CameraAccessException, InterruptedException {
        AfTriggerListener afListener = new AfTriggerListener();
        CaptureRequest.Builder request = afRequest.build(templateType);
        // The repeating request comes first so that frames keep reaching the listener after the
        // trigger request.
        session.setRepeatingRequest(request.build(), createCaptureCallback(afListener), getHandler());
        request = afRequest.build(templateType);
        // START is set only on this one-off request; the repeating request stays idle, so the
        // trigger fires once.
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        session.capture(request.build(), createCaptureCallback(afListener), getHandler());
        // Called on the thread that runs execute, with Command.DEFAULT_TIMEOUT.
        afListener.waitForFocus(Command.DEFAULT_TIMEOUT, 0);
    }

    private void runAeSequence() throws CameraAccessException, InterruptedException {
        AeTriggerListener aeListener = new AeTriggerListener();
        CaptureRequest.Builder request = afRequest.build(templateType);
        // Replaces any earlier repeating request with one that reports to the AE listener, then
        // fires the precapture trigger once in the same way.
        session.setRepeatingRequest(request.build(), createCaptureCallback(aeListener), getHandler());
        request = afRequest.build(templateType);
        request.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        session.capture(request.build(), createCaptureCallback(aeListener), getHandler());
        aeListener.isFlashRequired();
    }

    private void captureBurst() throws CameraAccessException {
        // Registered before the burst is submitted, so the matcher is listening when the burst
        // images arrive.
        previewSender.setImageListener(repeater, getHandler());
        List<CaptureRequest> burst = new LinkedList<>();
        for (CaptureRequestConfig config : burstRequests) {
            // Sets the intent on the caller's config objects, so it stays set after this call.
            config.setParam(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            CaptureRequest.Builder request = config.build(burstTemplate);
            burst.add(request.build());
        }
        session.captureBurst(burst, repeater, getHandler());
    }

    /**
     * Used when the AF sequence is off: one request built from the AF config with an idle trigger
     * and no callback, so nothing here sees its result.
     */
    private void captureSingle() throws CameraAccessException {
        CaptureRequest.Builder request = afRequest.build(templateType);
        request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        session.capture(request.build(), null, getHandler());
    }

    @Override
    public void execute() {
        try {
            if (useAfSequence) {
                runAfSequence();
            } else {
                captureSingle();
            }
            if (useAeSequence) {
                runAeSequence();
            }
            captureBurst();
        } catch (IllegalArgumentException | IllegalMonitorStateException | InterruptedException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            if (!isCancelled()) {
                notifyCaptureSequenceFailed();
            }
        }
    }

    @Override
    public void onFinish(boolean started) {
        AppLog.logDebug(TAG, "onCancelled");
        notifyCompleted();
        if (!started) {
            notifyCaptureSequenceCancelled();
        }
    }

    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
        AppLog.logDebug(TAG, "onFinished");
        repeater.close();
    }

    /**
     * Closes the matcher after the base handling, both when the sequence finishes and on an empty
     * picture.
     */
    private class ConvergedTask extends CaptureCallbackAdapter {

        public ConvergedTask(int burstCount) {
            super(burstCount);
        }

        @Override
        public void onSequenceFinished() {
            super.onSequenceFinished();
            repeater.close();
        }

        @Override
        protected void onEmptyPicture() {
            super.onEmptyPicture();
            repeater.close();
            getCommandListener();
        }
    }
}
