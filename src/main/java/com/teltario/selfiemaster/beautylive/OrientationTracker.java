package com.teltario.selfiemaster.beautylive;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Singleton tracker of the device's physical orientation.
 *
 * The reported orientation is the raw orientation snapped to (0, 90, 180, 270).
 *
 * All the orientation rotation must call addObserver(Observer2){@link #addObserver(Context, Observer2)}.
 * When switching activity, all the observers must call removeObserver {@link #removeObserver(Observer2)} in Activity#onPause()
 * , and should call addObserver in Activity#onResume().
 */
public enum  OrientationTracker {
    /**
     * A single shared tracker. addObserver and removeObserver are synchronized on it.
     */
    INSTANCE;

    private Observable2<Integer> observers;
    private OrientationListener orientationListener;

    /**
     * Adds the provided Observer2 to the observer list that is notified when device orientation has changed
     *
     * Notifies the provided Observer2 with the currently stored rotation, 0 if no rotation has been detected yet
     *
     * @param context required for enabling the OrientationListener
     * @param observer the observer to be notified
     */
    public synchronized void addObserver(Context context, Observer2<Integer> observer){
        if(observers == null){
            observers = new Observable2<>();
        }

        observers.registerObserver(observer);

        //create a new OrientationListener when reach the 1st observer
        if(observers.countObservers() == 1 && orientationListener == null) {
            orientationListener = new OrientationListener(context, observers);
            orientationListener.enable();
        }

        // Each new observer gets the current rotation at once, which is 0 before any change is
        // detected.
        observer.onObserved(orientationListener.getRotation());
    }

    /**
     * Remove the provided Observer2 from the observer list.
     *
     * Must call in Activity#onPause
     */
    public synchronized void removeObserver(Observer2<Integer> observer) {
        observers.unregisterObserver(observer);

        //clear the OrientationListener resource after every observer is removed
        if(observers.hasNoObservers()){
            observers = null;
            if(orientationListener != null){
                orientationListener.disable();
                orientationListener = null;
            }
        }
    }

    private static class OrientationListener extends OrientationEventListener {
        private Observable2<Integer> observers;
        private int currentRotation;

        public OrientationListener(Context context, Observable2<Integer> observers) {
            super(context);

            this.observers = observers;
        }

        public int getRotation() {
            return currentRotation;
        }

        /**
         * The ranges are half-open. 315 to 359, 0 to 44, and ORIENTATION_UNKNOWN (-1, device flat)
         * all give 0.
         */
        private static int snapToRightAngle(int roughAngle) {
            if(roughAngle >= 45 && roughAngle < 135){
                return 90;
            } else if (roughAngle >= 135 && roughAngle < 225){
                return 180;
            } else if (roughAngle >= 225 && roughAngle < 315){
                return 270;
            } else {
                //(roughAngle >= 315 && roughAngle < 360) || (roughAngle >= 0 && roughAngle < 45)
                return 0;
            }
        }

        /**
         * Only consider significant change, i.e. the new angle must differ from the
         * current rotation by more than 45 degrees plus the tolerance.
         * Angles above 180 are mapped to negative values before comparing.
         */
        private boolean isSignificantChange(int newAngle, int tolerance){
            // Raw angles above 180 are compared as negatives. From rotation 0, raw 46 snaps to 90
            // but 46 is not > 47, so nothing fires until raw 48. Raw 312 becomes -48 and switches
            // to 270.
            newAngle = (newAngle > 180) ? newAngle - 360 : newAngle;
            int oldAngle = (currentRotation > 180) ? currentRotation - 360 : currentRotation;

            int range = 90;

            int deltaAngle = Math.abs(newAngle - oldAngle);
            deltaAngle = Math.min(deltaAngle, 360 - deltaAngle);

            return deltaAngle > range/2 + tolerance;
        }

        @Override
        public void onOrientationChanged(int rawOrientation) {
            int newRotation = snapToRightAngle(rawOrientation);

            // A raw angle that still snaps to the current rotation is ignored.
            if(newRotation == currentRotation){
                return;
            }

            // The threshold is 90 / 2 + 2 = 47 degrees from the current rotation.
            int angleTolerance = 2;
            if(isSignificantChange(rawOrientation, angleTolerance)) {
                //Notify the observers
                observers.notifyObservers(newRotation);
                // The rotation is stored only after observers have been notified.
                currentRotation = newRotation;
            }
        }
    }

}
