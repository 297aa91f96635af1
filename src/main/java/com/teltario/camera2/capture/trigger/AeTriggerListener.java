/*
 * Waits for an auto-exposure precapture sequence to finish and reports whether flash is needed.
 * Capture results arrive through onResult and go to a TriggerStateMachine. The machine signals
 * once a frame whose request carried the precapture START trigger is followed by a frame whose AE
 * state is in the terminal set. At that point triggerResult becomes 1 when flash is required and 0
 * otherwise, and any waiter is woken. A capture failure stores 0. isFlashRequired blocks the
 * caller until one of these events has stored a value.
 */
package com.teltario.camera2.capture.trigger;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.util2.AppLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class AeTriggerListener implements Callback {

    /**
     * AE states that end a precapture sequence. SEARCHING and PRECAPTURE are absent, so frames
     * still metering never complete the wait.
     */
    private static final Set<Integer> triggerStates = new HashSet<>(Arrays.asList(
            CaptureResult.CONTROL_AE_STATE_INACTIVE,
            CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
            CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AE_STATE_LOCKED));

    private final TriggerStateMachine stateMachine;
    /**
     * -1 means no outcome yet, 1 means flash required, and 0 means not required or failed. The
     * object is also the monitor for wait and notify.
     */
    private final AtomicInteger triggerResult;

    public AeTriggerListener() {
        this.stateMachine = new TriggerStateMachine(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START,
                triggerStates);
        this.triggerResult = new AtomicInteger(-1);
    }

    public void onCaptureFailed(CaptureFailure failure) {
        AppLog.logDebug("AETriggerResult", "update: AE state converges canceled");
        synchronized (this.triggerResult) {
            this.triggerResult.set(0);
            this.triggerResult.notifyAll();
        }
    }

    public void onCaptureCompleted(CaptureResult result) {
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (this.stateMachine.update(result.getFrameNumber(),
                result.getRequest().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER),
                aeState)) {
            // update returns true only for a state in triggerStates, which holds no null, so
            // aeState is non-null here and unboxing it cannot throw.
            boolean flashRequired = (aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED);
            AppLog.logDebug("AETriggerResult", "update: AE state flashRequired=" + flashRequired);
            synchronized (this.triggerResult) {
                this.triggerResult.set(flashRequired ? 1 : 0);
                this.triggerResult.notifyAll();
            }
        }
    }

    @Override
    public void onResult(Object result) {
        // The interface is used raw, so anything other than a CaptureResult fails here with a
        // ClassCastException.
        onCaptureCompleted((CaptureResult) result);
    }

    /**
     * Blocks with no timeout until a result or a failure has been stored. It returns true only for
     * the value 1.
     */
    public boolean isFlashRequired() throws InterruptedException {
        synchronized (this.triggerResult) {
            while (this.triggerResult.get() == -1) this.triggerResult.wait();

            return this.triggerResult.get() == 1;
        }
    }

    @Override
    public void onFailure(Object failure) {
        onCaptureFailed((CaptureFailure) failure);
    }
}
