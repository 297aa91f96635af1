/*
 * Locks autofocus on a capture session. A lock variant of the caller's request is built with auto
 * control, AF and AE modes, idle triggers, and AE and AWB unlocked. execute makes that variant
 * repeating while an AfTriggerListener watches results, fires one AF start trigger, and waits for
 * focus. cancelAfTrigger then restores the caller's repeating request and sends a single AF
 * cancel. The outcome goes to the ShotResultListener as a MeteringRequest carrying true only on
 * success, and notifyCompleted runs on every path.
 */
package com.teltario.camera2.capture2;

import static android.hardware.camera2.CaptureRequest.*;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.capture.trigger.AfTriggerListener;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.capture4.MeteringRequest;

public class AfLockTask extends Command {
    private final CaptureRequestConfig request;
    private final CaptureRequestConfig lockRequest;
    private final CameraCaptureSession session;
    private final Handler handler;
    private final int requestTemplate;

    private MeteringRegions settings;
    private ShotResultListener listener;


    /**
     * The lock variant is derived from request once, here, so later changes made through execute
     * affect only the builders created from it.
     */
    public AfLockTask(CameraCaptureSession session, Handler handler, MeteringRegions settings,
                      CaptureRequestConfig request, int requestTemplate) {
        this.session = session;
        this.handler = handler;
        this.settings = settings;
        this.request = request;
        this.lockRequest = buildLockRequest(request);
        this.requestTemplate = requestTemplate;
    }

    /**
     * Both partial and total results reach onResult, so the listener sees AF state as soon as a
     * partial result reports it; failures reach onFailure.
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

    private static CaptureRequestConfig buildLockRequest(CaptureRequestConfig request) {
        CaptureRequestConfig lockRequest = new CaptureRequestConfig(request);
        lockRequest.setParam(CONTROL_MODE, CONTROL_MODE_AUTO);
        lockRequest.setParam(CONTROL_AF_MODE, CONTROL_AF_MODE_AUTO);
        lockRequest.setParam(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_IDLE);
        lockRequest.setParam(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
        lockRequest.setParam(CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
        lockRequest.setParam(CONTROL_AE_LOCK, false);
        lockRequest.setParam(CONTROL_AWB_LOCK, false);
        return lockRequest;
    }

    /**
     * Order matters: first the caller's request is put back as the repeating request with its own
     * callback, and only then is a one-shot cancel sent from the lock variant, with no callback,
     * to reset the AF trigger state.
     */
    private void cancelAfTrigger() throws CameraAccessException {
        CaptureRequest.Builder builder = request.build(requestTemplate);
        session.setRepeatingRequest(builder.build(), request.getCallback(), handler);

        builder = lockRequest.build(requestTemplate);
        builder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_CANCEL);
        session.capture(builder.build(), null, handler);
    }

    @Override
    public void execute() {
        try {
            AfTriggerListener afListener = new AfTriggerListener();

            // The repeating lock request is given the same listener as the trigger capture, so
            // frames after the trigger keep updating its AF state while waitForFocus blocks.
            CaptureRequest.Builder builder = lockRequest.build(requestTemplate);
            session.setRepeatingRequest(builder.build(), createCallback(afListener), handler);

            builder = lockRequest.build(requestTemplate);
            builder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), createCallback(afListener), handler);

            // Blocks the calling thread, so execute must not run on the handler thread that
            // delivers these callbacks.
            afListener.waitForFocus(DEFAULT_TIMEOUT, 0);
            cancelAfTrigger();

            if (getListener() != null)
                getListener().onSuccess(new MeteringRequest(true, settings));
        } catch (InterruptedException e) {
            if (getListener() != null) getListener().onInterrupted(new MeteringRequest(false, settings));
            try {
                cancelAfTrigger();
            } catch (CameraAccessException | IllegalStateException e1) {
                e1.printStackTrace();
            }
        } catch (IllegalArgumentException | IllegalMonitorStateException | CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
            if (getListener() != null) getListener().onError(new MeteringRequest(false, settings));
            try {
                cancelAfTrigger();
            } catch (CameraAccessException | IllegalStateException e1) {
                e1.printStackTrace();
            }
        }
        // Reached after success, interruption and error alike, so the command always completes.
        notifyCompleted();
    }

    @Override
    public void onFinish(boolean cancelled) {

    }

    /**
     * Without a listener, execute still locks focus and restores the session but reports nothing.
     */
    public void setListener(ShotResultListener listener) {
        this.listener = listener;
    }

    protected ShotResultListener getListener() {
        return listener;
    }

    @Override
    protected void notifyCompleted() {
        super.notifyCompleted();
    }
}
