/*
 * Waits until capture results show auto-exposure converged at a requested exposure compensation.
 * Each result passed to onResult is checked against the target. A match records a TRUE outcome and
 * wakes waiters, and a capture failure records FALSE. waitForTargetCompensation blocks until some
 * outcome exists. The convergedResult object is both the lock for outcome and the holder of the
 * last matched compensation.
 */
package com.teltario.camera2.capture.trigger;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureResult;

import com.teltario.camera2.callback.Callback;
import com.teltario.camera2.util2.AppLog;

import java.util.concurrent.atomic.AtomicInteger;

public final class ExposureCompensationListener implements Callback {

    private final int targetCompensation;
    /**
     * Holds the matched compensation once it is reached, and -1 before that or after a failure. It
     * is also the monitor that guards outcome.
     */
    private final AtomicInteger convergedResult;
    /**
     * Null until a match or a failure arrives. It is written and read only while holding
     * convergedResult's monitor.
     */
    private Boolean outcome;

    public ExposureCompensationListener(int targetCompensation) {
        this.targetCompensation = targetCompensation;
        this.convergedResult = new AtomicInteger(-1);
    }

    /**
     * A failure leaves -1 in place, records a failed outcome and wakes the waiter.
     */
    public void onCaptureFailed(CaptureFailure failure) {
        AppLog.logDebug("ExposureCompensationConvergedResult", "update: reach to target exposure compensation canceled");
        synchronized (this.convergedResult) {
            this.convergedResult.set(-1);
            this.outcome = Boolean.FALSE;
            this.convergedResult.notifyAll();
        }
    }

    public void onCaptureCompleted(CaptureResult result) {
        Integer currCompensation = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        // The null checks guard the unboxing. For example, with target 2, a result with
        // compensation 2 and state SEARCHING does not count, while compensation 2 with CONVERGED
        // does.
        boolean reachTarget = currCompensation != null
                && this.targetCompensation == currCompensation
                && aeState != null
                && aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED;
        if (reachTarget) {
            synchronized (this.convergedResult) {
                this.convergedResult.set(currCompensation);
                this.outcome = Boolean.TRUE;
                this.convergedResult.notifyAll();
            }
        }
    }

    @Override
    public void onResult(Object result) {
        // The interface is used raw, so a non-CaptureResult argument throws a ClassCastException.
        onCaptureCompleted((CaptureResult) result);
    }

    /**
     * Blocks with no timeout unless an outcome is already recorded. It is true only when the
     * target compensation was reached and no failure followed.
     */
    public boolean waitForTargetCompensation() throws InterruptedException {
        synchronized (this.convergedResult) {
            while (this.outcome == null)
                this.convergedResult.wait();

            return this.outcome;
        }
    }

    @Override
    public void onFailure(Object failure) {
        onCaptureFailed((CaptureFailure) failure);
    }
}
