/*
 * Coordinates focus, exposure and 3A lock by checking a small state machine before each camera
 * action and moving it on once the action is accepted. Touch points become 250 by 250 boxes, which
 * CoordinateTranslator maps to sensor rectangles and which are sent to CameraModes as
 * MeteringRegions. Results come back through resultListener, which finishes the state change and
 * releases the request. setCameraParameters must run before any method that uses cameraParams,
 * because the field starts null. Three separate locks are used: the manager itself, the
 * StateMachine and the listeners list.
 */
package com.teltario.camera2.threea;

import android.graphics.Point;
import android.graphics.Rect;

import com.teltario.camera2.capture3.VideoRecorderBase.StateListener;
import com.teltario.camera2.capture4.MeteringRegions;
import com.teltario.camera2.capture4.MeteringRequest;
import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.imaging.CoordinateTranslator;
import com.teltario.camera2.feature.ColorTemperatureFeature;
import com.teltario.camera2.feature.ExposureCompensationFeature;
import com.teltario.camera2.feature.FocusDistanceFeature;
import com.teltario.camera2.feature.FocusModeFeature;
import com.teltario.camera2.util2.AppLog;

import java.util.LinkedList;
import java.util.List;

public class ThreeAManager {

    /**
     * Callbacks run on whichever thread triggers the dispatch, with no lock held, because they are
     * called from a snapshot copy of the list.
     */
    public interface ThreeAListener {
        /**
         * Notify that the focus operation has been begun.
         */
        void onFocusStarted();

        /**
         * Notify that the camera has started continuous autofocus.
         */
        void onContinuousFocus();

        /**
         * Notify that focus region has changed.
         *
         * @param focusRegions the current focus regions.
         */
        void onFocusRegionsChanged(List<Point> focusRegions);

        /**
         * Notify that light-metering region has changed.
         */
        void onMeteringRegionsChanged(List<Point> meteringRegions);

        /**
         * Notify that white-balance region has changed.
         */
        void onWhiteBalanceRegionsChanged(List<Point> whiteBalanceRegions);
    }

    enum ThreeAState {
        /**
         * Initial, or reset state.
         */
        INIT,

        /**
         * The focus has started and still in process.
         */
        FOCUS_STARTED,

        /**
         * The focus request has completed.
         */
        FOCUS_DONE,

        /**
         * 3A states are locked
         */
        THREE_A_LOCK,

        /**
         * Continuous auto-focusing
         */
        CONTINUOUS_AUTO_FOCUS,

        /**
         * Infinity focusing
         */
        INFINITY,

        /**
         * Manual focusing
         */
        MANUAL_FOCUS_DISTANCE
    }

    /**
     * Holds the single current ThreeAState. Every read and write synchronizes on the StateMachine
     * instance, which is a separate lock from the one the manager's own synchronized blocks take.
     */
    class StateMachine {

        private ThreeAState state;

        /**
         * Check if the requested transition is allowed.
         *
         * @param initState  the initial state
         * @param finalState the state to transit to
         * @return true iff. transition is allowed
         */
        private boolean isTransitionAllowed(ThreeAState initState, ThreeAState finalState) {
            // Only THREE_A_LOCK and MANUAL_FOCUS_DISTANCE may transit to themselves. INFINITY and
            // MANUAL_FOCUS_DISTANCE can only leave to INIT or MANUAL_FOCUS_DISTANCE. FOCUS_DONE
            // has no direct move back to INIT.
            switch (initState) {
                case INIT:
                    if (finalState == ThreeAState.FOCUS_STARTED ||
                            finalState == ThreeAState.CONTINUOUS_AUTO_FOCUS ||
                            finalState == ThreeAState.INFINITY  ||
                            finalState == ThreeAState.THREE_A_LOCK ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE) {
                        return true;
                    }
                    break;
                case FOCUS_STARTED:
                    if (finalState == ThreeAState.INIT ||
                            finalState == ThreeAState.FOCUS_DONE) {

                        return true;
                    }
                    break;
                case FOCUS_DONE:
                    if (finalState == ThreeAState.FOCUS_STARTED ||
                            finalState == ThreeAState.CONTINUOUS_AUTO_FOCUS ||
                            finalState == ThreeAState.INFINITY  ||
                            finalState == ThreeAState.THREE_A_LOCK ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE) {
                        return true;
                    }
                    break;
                case THREE_A_LOCK:
                    if (finalState == ThreeAState.INIT ||
                            finalState == ThreeAState.FOCUS_STARTED ||
                            finalState == ThreeAState.INFINITY ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE ||
                            finalState == ThreeAState.THREE_A_LOCK) {
                        return true;
                    }
                    break;
                case CONTINUOUS_AUTO_FOCUS:
                    if (finalState == ThreeAState.INIT ||
                            finalState == ThreeAState.FOCUS_STARTED ||
                            finalState == ThreeAState.THREE_A_LOCK  ||
                            finalState == ThreeAState.INFINITY  ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE) {
                        return true;
                    }
                    break;
                case INFINITY:
                    if (finalState == ThreeAState.INIT ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE) {
                        return true;
                    }
                    break;
                case MANUAL_FOCUS_DISTANCE:
                    if (finalState == ThreeAState.INIT ||
                            finalState == ThreeAState.MANUAL_FOCUS_DISTANCE) {
                        return true;
                    }
                    break;
            }
            // Any pair not listed ends here, for example INFINITY to FOCUS_STARTED, or INIT to
            // INIT.
            return false;
        }

        StateMachine() {
            reset();
        }

        public void reset() {
            synchronized (this) {
                state = ThreeAState.INIT;
            }
        }

        /**
         * Change 3A state.
         *
         * @param newState the state to transit to
         * @return true iff. transition is allowed.
         */
        boolean changeStateTo(ThreeAState newState) {
            // The check and the write happen under one lock, so two threads cannot both pass the
            // check from the same starting state.
            synchronized (this) {
                ThreeAState originalState = state;
                if (isTransitionAllowed(originalState, newState)) {
                    state = newState;

                    AppLog.logInfo(logTag, "changeStateTo: " + originalState + " to " + newState + " success");
                    return true;
                }

                // A rejected self-transition, such as CONTINUOUS_AUTO_FOCUS to
                // CONTINUOUS_AUTO_FOCUS, is logged separately from other rejected moves.
                if (originalState == newState) {
                    AppLog.logDebug(logTag, "changeStateTo: state already is " + newState);
                } else {
                    AppLog.logDebug(logTag, "changeStateTo: " + originalState + " to " + newState + " fail");
                }
                return false;
            }
        }

        public ThreeAState getState() {
            synchronized (this) {
                return state;
            }
        }

        /**
         * Check if transition to requested state is allowed.
         *
         * @param state the requested state to transit to
         * @return true iff. transition is allowed
         */
        boolean canChangeStateTo(ThreeAState state) {
            // Only checks the table and never changes state. If another thread changes the state
            // before the caller's changeStateTo runs, that later call can still fail.
            synchronized (this) {
                ThreeAState originalState = this.state;
                if (isTransitionAllowed(originalState, state)) {
                    AppLog.logInfo(logTag, "canChangeStateTo: " + originalState + " can transit to " + state);
                    return true;
                }

                AppLog.logDebug(logTag, "canChangeStateTo: " + originalState + " can not transit to " + state);
                return false;
            }
        }
    }

    /**
     * Used as the tag for every log line from the manager and its state machine.
     */
    private String logTag = ThreeAManager.class.getSimpleName();

    private List<ThreeAListener> listeners = null;
    private CoordinateTranslator characteristics = null;
    private CameraModes cameraParams = null;
    private StateMachine stateMachine;
    /**
     * Receives the outcome of requests submitted to CameraModes. It calls stateMachine directly
     * and does not take the manager lock, so it can run concurrently with the synchronized public
     * methods.
     */
    private StateListener resultListener = new StateListener() {
        @Override
        public void onStateEntered(MeteringRequest request) {
            AppLog.logDebug(logTag, "onThreeARequestDone");
            if (request != null) {
                switch (request.getMode()) {
                    // A touch focus result moves FOCUS_STARTED to FOCUS_DONE. From any other state
                    // the table rejects the move and the metering regions are still dispatched.
                    case TOUCH_AUTO_FOCUS:
                        dispatchMeteringRegions(request.getPoints(true));
                        stateMachine.changeStateTo(ThreeAState.FOCUS_DONE);
                        break;

                    // The state is set before the white-balance regions are dispatched, so
                    // listeners reading the state already see THREE_A_LOCK.
                    case THREE_A_LOCK:
                        stateMachine.changeStateTo(ThreeAState.THREE_A_LOCK);
                        dispatchWhiteBalanceRegions(request.getPoints(true));
                        break;

                    // Requests in other modes cause no state change or dispatch and are only
                    // released.
                    default:
                        break;
                }

                // Be reminded of the very last step of completing a request.
                request.release();
            }
        }

        @Override
        public void onStateExited(MeteringRequest request) {
            AppLog.logDebug(logTag, "onThreeARequestCancelled");
            // INIT is reachable from FOCUS_STARTED, THREE_A_LOCK, CONTINUOUS_AUTO_FOCUS, INFINITY
            // and MANUAL_FOCUS_DISTANCE. From FOCUS_DONE or INIT the change is logged as failed,
            // and the state is left as it was.
            stateMachine.changeStateTo(ThreeAState.INIT);

            // Be reminded of the very last step of completing a request.
            request.release();
        }

        @Override
        public void onStateChanged(MeteringRequest request) {
            AppLog.logDebug(logTag, "onThreeARequestFailed");
            stateMachine.changeStateTo(ThreeAState.INIT);

            // Be reminded of the very last step of completing a request.
            request.release();
        }
    };

    /**
     * cameraParams stays null here, so setCameraParameters has to be called before touchFocus,
     * lockThreeA or any focus or exposure setter.
     */
    public ThreeAManager(CoordinateTranslator characteristics) {
        listeners = new LinkedList<>();
        this.characteristics = characteristics;
        stateMachine = new StateMachine();
    }

    /**
     * reset bypasses the transition table, so the state returns to INIT from any state, including
     * FOCUS_DONE.
     */
    public void setCameraParameters(CameraModes cameraParams) {
        synchronized (this) {
            this.cameraParams = cameraParams;
            this.stateMachine.reset();
        }
    }

    /**
     * A listener already in the list, as judged by equals, is not added a second time.
     */
    public void addListener(ThreeAListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * The dispatch methods iterate over a copy of the list. A callback can therefore call
     * addListener without breaking the loop, and no lock is held while listeners run.
     */
    private void dispatchFocusRegions(List<Point> regions) {
        List<ThreeAListener> list = snapshotListeners();
        for (ThreeAListener listener : list) {
            listener.onFocusRegionsChanged(regions);
        }
    }

    private void dispatchWhiteBalanceRegions(List<Point> regions) {
        List<ThreeAListener> list = snapshotListeners();
        for (ThreeAListener listener : list) {
            listener.onWhiteBalanceRegionsChanged(regions);
        }
    }

    private void dispatchMeteringRegions(List<Point> regions) {
        List<ThreeAListener> list = snapshotListeners();
        for (ThreeAListener listener : list) {
            listener.onMeteringRegionsChanged(regions);
        }
    }


    private void dispatchFocusStarted() {
        List<ThreeAListener> list = snapshotListeners();
        for (ThreeAListener listener : list) {
            listener.onFocusStarted();
        }
    }

    private void dispatchContinuousFocus() {
        List<ThreeAListener> list = snapshotListeners();
        for (ThreeAListener listener : list) {
            listener.onContinuousFocus();
        }
    }

    /**
     * @return the StateListener to listen for the result
     */
    public StateListener getResultListener() {
        return resultListener;
    }

    /**
     * Prevent the state of the 3A engine from changing.
     *
     * @param point the location of the metering
     * @return true iff. the 3A lock is allowed from the current state
     */
    public boolean lockThreeA(Point point) {
        // Returns true whenever the lock is allowed, even if requestThreeALock rejects the
        // request. The state changes later, in onStateEntered. This method does not take the
        // manager lock.
        if (stateMachine.canChangeStateTo(ThreeAState.THREE_A_LOCK)) {
            // A half size of 125 gives a 250 by 250 box around the point. For example, (300, 400)
            // becomes Rect(175, 275, 425, 525), and it is passed to toSensorRects without
            // clipping.
            final int halfTouchWidth  = 125;
            final int halfTouchHeight = 125;
            Rect rect = new Rect(point.x - halfTouchWidth, point.y - halfTouchHeight,
                    point.x + halfTouchWidth, point.y + halfTouchHeight);

            Rect[] sensorRect = characteristics.toSensorRects(new Rect[]{rect});
            MeteringRegions request = new MeteringRegions(MeteringRegions.MeteringMode.THREE_A_LOCK, true, true);
            request.addRects(sensorRect);
            request.addPoint(point);

            // Listeners hear about the focus regions only if CameraModes accepted the request. The
            // method returns true either way.
            if (cameraParams.requestThreeALock(request))
                dispatchFocusRegions(request.getPoints(true));

            return true;
        }
        return false;
    }

    /**
     * A null option, or a camera whose exposure compensation step is null, leaves the exposure
     * unchanged. The null step case also logs an error.
     */
    private void applyExposureCompensation(ExposureCompensationFeature.ExposureCompensation option) {
        if (option == null) {
            return;
        }

        if (this.cameraParams.getCameraInfo().getExposureCompensationStep() == null) {
            AppLog.logError(logTag, "setExposureCompensationInternal(): Exposure compensation step is null (invalid).");
            return;
        }

        if (this.cameraParams.setExposureCompensation(option))
            AppLog.logDebug(logTag, "setExposureCompensationInternal(), exposure value(EV): " + option.getExposureValue());
    }

    /**
     * Perform auto-focus at the specified point.
     *
     * @param point the position for metering
     */
    private void startTouchFocus(Point point) {
        // Uses the same 250 by 250 box as lockThreeA, centered on the touch point.
        final int halfTouchWidth = 125;
        final int halfTouchHeight = 125;
        Rect[] focusRect = {new Rect(point.x - halfTouchWidth, point.y - halfTouchHeight,
                point.x + halfTouchWidth, point.y + halfTouchHeight)};
        Rect[] sensorRect = this.characteristics.toSensorRects(focusRect);
        MeteringRegions request = new MeteringRegions(MeteringRegions.MeteringMode.TOUCH_AUTO_FOCUS, false, false);
        request.addRects(sensorRect);
        request.addPoint(point);

        // Listeners and state change only if the camera accepted the request. FOCUS_DONE follows
        // from onStateEntered.
        if (this.cameraParams.requestTouchFocus(request)) {
            dispatchFocusStarted();
            this.stateMachine.changeStateTo(ThreeAState.FOCUS_STARTED);

            List<Point> points = request.getPoints(true);
            dispatchFocusRegions(points);
        }
    }

    /**
     * Because && binds tighter than ||, the condition reads as (not FOCUS_STARTED and allowed to
     * enter it) or (FOCUS_STARTED and CameraModes allows a restart). On a restart,
     * changeStateTo(FOCUS_STARTED) is rejected as a self-transition, and the state stays
     * FOCUS_STARTED.
     */
    public void touchFocus(Point point) {
        synchronized (this) {
            // Start a touch focus only if none is running, or the running one may be restarted.
            if ((this.stateMachine.getState() != ThreeAState.FOCUS_STARTED) &&
                    this.stateMachine.canChangeStateTo(ThreeAState.FOCUS_STARTED) ||
                    this.stateMachine.getState() == ThreeAState.FOCUS_STARTED &&
                            this.cameraParams.canRestartTouchFocus()) {
                startTouchFocus(point);
            }
        }
    }

    /**
     * The color temperature is forwarded to CameraModes in every state, with no check against the
     * state machine.
     */
    public void applyCaptureOption(ColorTemperatureFeature.ColorTemperatureMode colorTemperatureFeature) {
        synchronized (this) {
            this.cameraParams.setColorTemperature(colorTemperatureFeature);
        }
    }

    /**
     * Exposure may change only in INIT, FOCUS_DONE, THREE_A_LOCK and CONTINUOUS_AUTO_FOCUS. It is
     * refused while a touch focus runs and while focus is set to infinity or a manual distance.
     */
    private boolean canSetExposure() {
        boolean result = false;
        switch (this.stateMachine.getState()) {
            case INIT:
            case FOCUS_DONE:
            case THREE_A_LOCK:
            case CONTINUOUS_AUTO_FOCUS:
                result = true;
                break;
            case FOCUS_STARTED:
                break;
            case INFINITY:
                break;
            case MANUAL_FOCUS_DISTANCE:
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * When canSetExposure is false the call is dropped without a log entry.
     */
    public void setExposureCompensation(ExposureCompensationFeature.ExposureCompensation option) {
        synchronized (this) {
            if (canSetExposure()) {
                this.applyExposureCompensation(option);
            }
        }
    }

    public void setFocusMode(FocusModeFeature.FocusMode focusMode) {
        synchronized (this) {
            // Drops back to INIT first, because INFINITY and MANUAL_FOCUS_DISTANCE cannot move
            // straight to CONTINUOUS_AUTO_FOCUS. For example, MANUAL_FOCUS_DISTANCE with
            // AF_MODE_CONTINUOUS passes through INIT to CONTINUOUS_AUTO_FOCUS.
            if ((this.stateMachine.getState() == ThreeAState.MANUAL_FOCUS_DISTANCE)
                    || (this.stateMachine.getState() == ThreeAState.INFINITY)) {

                if (this.stateMachine.canChangeStateTo(ThreeAState.INIT))
                    this.stateMachine.changeStateTo(ThreeAState.INIT);
            }

            // Asking again for the current mode does nothing, because CONTINUOUS_AUTO_FOCUS cannot
            // transit to itself. AF_MODE_INFINITY, however, is reapplied, because the step above
            // has just moved the state to INIT. Other focus modes change nothing beyond that INIT
            // step.
            switch (focusMode) {
                case AF_MODE_CONTINUOUS:
                case AF_MODE_SMART:
                    if (this.stateMachine.canChangeStateTo(ThreeAState.CONTINUOUS_AUTO_FOCUS)) {
                        // The camera mode is applied before the state changes, all under the
                        // manager lock, so no other synchronized method sees the new state before
                        // the camera does.
                        this.cameraParams.setFocusMode(focusMode);

                        this.stateMachine.changeStateTo(ThreeAState.CONTINUOUS_AUTO_FOCUS);
                        dispatchContinuousFocus();
                    }
                    break;

                case AF_MODE_INFINITY:
                    if (this.stateMachine.canChangeStateTo(ThreeAState.INFINITY)) {
                        this.cameraParams.setFocusMode(focusMode);

                        this.stateMachine.changeStateTo(ThreeAState.INFINITY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Also returns false in CONTINUOUS_AUTO_FOCUS and FOCUS_STARTED, because the table allows
     * neither move. This method takes the manager lock.
     */
    public synchronized boolean restartContinuousAf() {
        if (this.stateMachine.getState() == ThreeAState.INFINITY)
            return false;

        // Unlike setFocusMode, this method does not pass through INIT first. It therefore also
        // returns false from MANUAL_FOCUS_DISTANCE, which can only move to INIT or
        // MANUAL_FOCUS_DISTANCE.
        if (this.stateMachine.canChangeStateTo(ThreeAState.CONTINUOUS_AUTO_FOCUS)) {
            this.cameraParams.setFocusMode(FocusModeFeature.FocusMode.AF_MODE_CONTINUOUS);
            this.stateMachine.changeStateTo(ThreeAState.CONTINUOUS_AUTO_FOCUS);
            dispatchContinuousFocus();
            return true;
        }
        return false;
    }

    public boolean setFocusDistance(FocusDistanceFeature.FocusDistance option) {
        synchronized (this) {
            // The conditions short-circuit, so CameraModes is called only for a non-AUTO option
            // when the table allows the move. Repeated manual distances are accepted, since
            // MANUAL_FOCUS_DISTANCE can transit to itself. From FOCUS_STARTED or INFINITY, the
            // call returns false.
            if (option != FocusDistanceFeature.FocusDistance.AUTO && this.stateMachine.canChangeStateTo(ThreeAState.MANUAL_FOCUS_DISTANCE) &&
                    this.cameraParams.setFocusDistance(option)) {
                this.stateMachine.changeStateTo(ThreeAState.MANUAL_FOCUS_DISTANCE);
                return true;
            } else {
                // The same warning is logged for every false case, not only for AUTO.
                AppLog.logWarning(logTag, "It's not allowed to apply focusDistanceOption.AUTO");
                return false;
            }
        }
    }

    /**
     * Copies the list under the listeners lock into a new LinkedList, which callers then iterate
     * without holding any lock.
     */
    private List<ThreeAListener> snapshotListeners() {
        List<ThreeAListener> result = new LinkedList<>();
        synchronized (this.listeners) {
            result.addAll(this.listeners);
        }
        return result;
    }
}
