/*
 * Waits for an autofocus trigger sequence to finish and reports whether focus was locked. Each
 * capture result goes to a TriggerStateMachine keyed on the AF START trigger. When a later frame
 * reaches a locked or inactive AF state, triggerResult becomes 1 for focused and 0 otherwise, and
 * waiters are woken. A capture failure stores 0. waitForFocus blocks, optionally with a timeout,
 * until a value is stored.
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

public final class AfTriggerListener implements Callback {

    /**
     * AF states that end a trigger sequence. The passive scanning states are absent, so frames
     * still scanning do not complete the wait.
     */
    private static final Set<Integer> triggerStates = new HashSet<>(Arrays.asList(
            CaptureResult.CONTROL_AF_STATE_INACTIVE,
            CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED));

    private final TriggerStateMachine stateMachine;
    private final AtomicInteger triggerResult;

    public AfTriggerListener() {
        this.stateMachine = new TriggerStateMachine(CaptureRequest.CONTROL_AF_TRIGGER_START,
                triggerStates);
        this.triggerResult = new AtomicInteger(-1);
    }

    public void onCaptureFailed(CaptureFailure failure) {
        AppLog.logDebug("AFTriggerResult", "update: AF state converges canceled");
        synchronized (this.triggerResult) {
            this.triggerResult.set(0);
            this.triggerResult.notifyAll();
        }
    }

    public void onCaptureCompleted(CaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        if (this.stateMachine.update(result.getFrameNumber(),
                result.getRequest().get(CaptureRequest.CONTROL_AF_TRIGGER), afState)) {
            // afState is non-null here because update only returns true for a member of
            // triggerStates.
            boolean inFocus = (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
            AppLog.logDebug("AFTriggerResult", "update: AF state inFocus=" + inFocus);
            synchronized (this.triggerResult) {
                this.triggerResult.set(inFocus ? 1 : 0);
                this.triggerResult.notifyAll();
            }
        }
    }

    @Override
    public void onResult(Object result) {
        onCaptureCompleted((CaptureResult) result);
    }

    /**
     * The timeout is in milliseconds plus extra nanoseconds, as in Object.wait. It returns false
     * both when focus failed and when the time ran out before any outcome was stored.
     */
    public boolean waitForFocus(long timeout, int nanos) throws InterruptedException {
        synchronized (this.triggerResult) {
            // A timeout of 0 ms and 0 ns waits forever. Any timeout near Long.MAX_VALUE /
            // 1,000,000 (about 9.2e12 ms) is also treated as forever, because multiplying it by
            // 1,000,000 below would overflow.
            boolean forever = (timeout == 0 && nanos == 0) || timeout >= Long.MAX_VALUE / 1000000L - 1;
            long deadline = System.nanoTime() + (forever ? 0 : timeout * 1000000L + nanos);
            while (this.triggerResult.get() == -1) {
                if (forever) {
                    this.triggerResult.wait();
                    continue;
                }
                // The remaining time is recomputed from a fixed deadline, so spurious wakeups do
                // not lengthen the total wait. For example, with timeout 100 and nanos 0, a wakeup
                // after 40 ms leaves 60,000,000 ns, which becomes wait(60, 0).
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                // Splits the remaining nanoseconds into milliseconds and a 0 to 999,999 nanosecond
                // part, the form Object.wait accepts.
                this.triggerResult.wait(remaining / 1000000L, (int) (remaining % 1000000L));
            }

            return this.triggerResult.get() == 1;
        }
    }

    @Override
    public void onFailure(Object failure) {
        onCaptureFailed((CaptureFailure) failure);
    }
}
