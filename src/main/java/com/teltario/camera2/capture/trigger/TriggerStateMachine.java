/*
 * Tracks one trigger round trip across capture frames with two states. In WAITING_FOR_TRIGGER, a
 * frame whose request carries triggerValue moves the machine to TRIGGERED. In TRIGGERED, the first
 * frame whose state is in expectedStates returns true and resets to waiting. Frame numbers must
 * rise past the last recorded trigger frame and the last recorded result frame, so stale or
 * repeated frames do not start or end a round. Because both checks run in one call, a trigger
 * frame that already shows an expected state completes at once.
 */
package com.teltario.camera2.capture.trigger;

import java.util.Set;

final class TriggerStateMachine {
    private final int triggerValue;
    private final Set<Integer> expectedStates;

    private State state;
    private Long triggerFrame;
    private Long resultFrame;

    public TriggerStateMachine(int triggerValue, Set<Integer> expectedStates) {
        this.triggerValue = triggerValue;
        this.expectedStates = expectedStates;
        this.state = State.WAITING_FOR_TRIGGER;
        this.triggerFrame = null;
        this.resultFrame = null;
    }

    /**
     * Example: frame 10 carries START with state SEARCHING, which moves to TRIGGERED and returns
     * false. Frame 11 has no trigger and state CONVERGED, so it returns true and stores
     * resultFrame 11. A frame 11 delivered again later could not complete a new round.
     */
    public boolean update(long resultFrame, Integer trigger, Integer state) {
        boolean triggerSeen = trigger != null && trigger == this.triggerValue;
        // HashSet.contains(null) is false, so a result with no reported state never completes a
        // round.
        boolean resultIsExpected = this.expectedStates.contains(state);

        if (this.state == State.WAITING_FOR_TRIGGER) {
            // Frames at or below the last trigger frame are ignored, which skips results that
            // arrive reordered or duplicated.
            if ((this.triggerFrame == null || resultFrame > this.triggerFrame) && triggerSeen) {
                this.state = State.TRIGGERED;
                this.triggerFrame = resultFrame;
            }
        }

        if (this.state == State.TRIGGERED) {
            if ((this.resultFrame == null || resultFrame > this.resultFrame) && resultIsExpected) {
                this.state = State.WAITING_FOR_TRIGGER;
                this.resultFrame = resultFrame;

                return true;
            }
        }

        return false;
    }

    private enum State {
        WAITING_FOR_TRIGGER,
        TRIGGERED,
    }
}
