package com.teltario.camera2.capture3;

import com.teltario.camera2.util2.AppLog;

/**
 * Guards one camera's lifecycle state. Every read and write of currentState happens under this
 * instance's lock, and moves are limited to the table in isTransitionAllowed.
 */
public class CameraStateMachine {
    private CameraState currentState;

    /* start - Camera state enumeration */
    public enum CameraState {
        // Closed
        CLOSED,

        // Opening / Open in progress
        OPENING,

        // Opened
        OPENED,

        // Session creation in progress
        SESSION_CREATING,

        // Session created
        SESSION_CREATED,
        // Camera Preview related
        CAMERA_PREVIEWING,
        CAMERA_PREVIEW_STOPPED,

        // Picture capture
        PIC_CAPTURE_START,
        /**
         * Continuous capture falls through to the same exit rules as PIC_CAPTURE_START, so both
         * may leave to the same four states.
         */
        PIC_CONTINUOUS_CAPTURE_START,

        // Video recording
        VIDEO_RECORD_SESSION_CREATING,
        /**
         * Video states form their own branch. They are entered only from OPENED through
         * VIDEO_RECORD_SESSION_CREATING, never through SESSION_CREATED.
         */
        VIDEO_RECORD_SESSION_CREATED,
        VIDEO_RECORD_STARTED,
        VIDEO_RECORD_PAUSED,
        /**
         * A stopped recording can only move to CLOSED or OPENED. Recording again needs a new video
         * session.
         */
        VIDEO_RECORD_STOPPED
    }
    /* end - Camera state enumeration */

    public CameraStateMachine() {
        // A new machine starts CLOSED, so the first change that can succeed is to OPENING.
        currentState = CameraState.CLOSED;
    }

    /**
     * Returns a snapshot. Another thread may change the state as soon as the lock is released.
     */
    public CameraState getState() {
        synchronized (this) {
            return currentState;
        }
    }

    /**
     * The check and the assignment sit in one synchronized block, so two threads starting from the
     * same state cannot both succeed. Returns false and leaves the state alone when the move is
     * not in the table. This includes a move to the current state, which is never listed.
     */
    public boolean changeState(CameraState targetState) {
        synchronized (this) {
            CameraState originState = currentState;
            if (isTransitionAllowed(originState, targetState)) {
                /* start - Can transit to target state */
                AppLog.logInfo("CameraBaseState", "changeStateTo: " + originState + " to " + targetState + " success");
                currentState = targetState;
                return true;
                /* end - Can transit to target state */
            } else {
                /* start - Can not transit to target state */
                if (originState == targetState) {
                    AppLog.logDebug("CameraBaseState", "changeStateTo: state already is " + targetState);
                } else {
                    AppLog.logDebug("CameraBaseState", "changeStateTo: " + originState + " to " + targetState + " fail");
                }
                return false;
                /* end - Can not transit to target state */
            }
        }
    }

    /**
     * Runs the same test as changeState but never changes the state. The answer can be stale once
     * the lock is released, so callers must still check what changeState returns.
     */
    public boolean canChangeTo(CameraState targetState) {
        synchronized (this) {
            CameraState originState = currentState;
            if (isTransitionAllowed(originState, targetState)) {
                /* start - Can transit to target state */
                AppLog.logInfo("CameraBaseState", "canChangeStateTo: " + originState + " can transit to " + targetState);
                return true;
                /* end - Can transit to target state */
            } else {
                /* start - Can not transit to target state */
                AppLog.logDebug("CameraBaseState", "canChangeStateTo: " + originState + " can not transit to " + targetState);
                return false;
                /* end - Can not transit to target state */
            }
        }
    }

    /**
     * Table of allowed moves. Any pair not listed returns false, and so does a null target. Both
     * public callers hold the lock while calling this, so currentState is not read unguarded.
     */
    private boolean isTransitionAllowed(CameraState originState, CameraState targetState) {
        switch (originState) {
            case CLOSED:
                /* start - Closed -> Opening */
                if (targetState == CameraState.OPENING) {
                    return true;
                }
                /* end - Closed -> Opening */
                break;

            // OPENING has a single exit. A request to close while opening is refused until OPENED
            // is reached.
            case OPENING:
                /* start - Opening -> Opened */
                if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Opening -> Opened */
                break;

            case OPENED:
                /* start - Opened -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Opened -> Close */
                /* start - Opened -> Session Creating */
                else if (targetState == CameraState.SESSION_CREATING) {
                    return true;
                }
                /* end - Opened -> Session Creating */
                /* start - Opened -> Video record session creating */
                else if (targetState == CameraState.VIDEO_RECORD_SESSION_CREATING) {
                    return true;
                }
                /* end - Opened -> Video record session creating */
                break;

            case SESSION_CREATING:
                /* start - Session Creating -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Session Creating -> Close */
                /* start - Session Creating -> Session Created */
                else if (targetState == CameraState.SESSION_CREATED) {
                    return true;
                }
                /* end - Session Creating -> Session Created */
                break;

            // Going back to OPENED leaves the session state without passing through CLOSED.
            case SESSION_CREATED:
                /* start - Session Created -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Session Created -> Close */
                /* start - Session Created -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Session Created -> Opened */
                /* start - Session Created -> Camera Previewing */
                else if (targetState == CameraState.CAMERA_PREVIEWING) {
                    return true;
                }
                /* end - Session Created -> Camera Previewing */
                break;

            case CAMERA_PREVIEWING:
                /* start - Camera Previewing -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Camera Previewing -> Close */
                /* start - Camera Previewing -> Camera Preview Stopped */
                else if (targetState == CameraState.CAMERA_PREVIEW_STOPPED) {
                    return true;
                }
                /* end - Camera Previewing -> Camera Preview Stopped */
                /* start - Camera Previewing -> Pic Capture Start */
                else if (targetState == CameraState.PIC_CAPTURE_START) {
                    return true;
                }
                /* end - Camera Previewing -> Pic Capture Start */
                /* start - Camera Previewing -> Pic Continuous Capture Start */
                else if (targetState == CameraState.PIC_CONTINUOUS_CAPTURE_START) {
                    return true;
                }
                /* end - Camera Previewing -> Pic Continuous Capture Start */
                break;

            case CAMERA_PREVIEW_STOPPED:
                /* start - Camera Preview Stopped -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Camera Preview Stopped -> Close */
                /* start - Camera Preview Stopped -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Camera Preview Stopped -> Opened */
                /* start - Camera Preview Stopped -> Session Created */
                else if (targetState == CameraState.SESSION_CREATED) {
                    return true;
                }
                /* end - Camera Preview Stopped -> Session Created */
                break;

            case PIC_CAPTURE_START:
            case PIC_CONTINUOUS_CAPTURE_START:
                /* start - Pic Capture Start -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Pic Capture Start -> Close */
                /* start - Pic Capture Start -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Pic Capture Start -> Opened */
                /* start - Pic Capture Start -> Session Created */
                else if (targetState == CameraState.SESSION_CREATED) {
                    return true;
                }
                /* end - Pic Capture Start -> Session Created */
                /* start - Pic Capture Start -> Camera Previewing */
                else if (targetState == CameraState.CAMERA_PREVIEWING) {
                    return true;
                }
                /* end - Pic Capture Start -> Camera Previewing */
                break;

            case VIDEO_RECORD_SESSION_CREATING:
                /* start - Video Record Session Creating -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Video Record Session Creating -> Close */
                /* start - Video Record Session Creating -> Video record session created */
                else if (targetState == CameraState.VIDEO_RECORD_SESSION_CREATED) {
                    return true;
                }
                /* end - Video Record Session Creating -> Video record session created */
                break;

            case VIDEO_RECORD_SESSION_CREATED:
                /* start - Video Record Session Created -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Video Record Session Created -> Close */
                /* start - Video Record Session Created -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Video Record Session Created -> Opened */
                /* start - Video Record Session Created -> Video Record Started */
                else if (targetState == CameraState.VIDEO_RECORD_STARTED) {
                    return true;
                }
                /* end - Video Record Session Created -> Video Record Started */
                break;

            case VIDEO_RECORD_STARTED:
                /* start - Video Record Started -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Video Record Started -> Close */
                /* start - Video Record Started -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Video Record Started -> Opened */
                /* start - Video Record Started -> Video Record Paused */
                else if (targetState == CameraState.VIDEO_RECORD_PAUSED) {
                    return true;
                }
                /* end - Video Record Started -> Video Record Paused */
                /* start - Video Record Started -> Video Record Stopped */
                else if (targetState == CameraState.VIDEO_RECORD_STOPPED) {
                    return true;
                }
                /* end - Video Record Started -> Video Record Stopped */
                break;

            case VIDEO_RECORD_PAUSED:
                /* start - Video Record Paused -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Video Record Paused -> Close */
                /* start - Video Record Paused -> Opened */
                else if (targetState == CameraState.OPENED) {
                    return true;
                }
                /* end - Video Record Paused -> Opened */
                /* start - Video Record Paused -> Video Record Started */
                else if (targetState == CameraState.VIDEO_RECORD_STARTED) {
                    return true;
                }
                /* end - Video Record Paused -> Video Record Started */
                /* start - Video Record Paused -> Video Record Stopped */
                else if (targetState == CameraState.VIDEO_RECORD_STOPPED) {
                    return true;
                }
                /* end - Video Record Paused -> Video Record Stopped */
                break;

            case VIDEO_RECORD_STOPPED:
                /* start - Video Record Stopped -> Close */
                if (targetState == CameraState.CLOSED) {
                    return true;
                }
                /* end - Video Record Stopped -> Close */
                /* start - Video Record Stopped -> Opened */
                else if (targetState == CameraState.OPENED){
                    return true;
                }
                /* end - Video Record Stopped -> Opened */
                break;

            // Every constant has a case, so this is reached only by a constant added without one.
            // Such a constant gets no outgoing moves.
            default:
                break;
        }
        return false;
    }
}
