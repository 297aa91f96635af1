/*
 * Forwards device orientation changes to the camera screen's preview. It registers an observer
 * with the shared orientation tracker in the beautylive package, keeps the latest value and asks
 * the controller's preview view to rotate to it. start and stop should alternate, since only the
 * most recent listener is kept for removal.
 */
package com.teltario.selfiemaster.camera;

import android.content.Context;
import android.util.Log;

import com.teltario.selfiemaster.beautylive.Observer2;

class OrientationTracker {
    private Context context;
    private int orientation;

    private CameraActivityController controller;
    private Observer2<Integer> listener;

    public OrientationTracker(Context context, CameraActivityController controller) {
        this.context = context;
        this.controller = controller;
    }

    private void startListening() {
        listener = new OrientationListener();
        // A new listener is created on each start, and that instance is the one stop later
        // removes.
        com.teltario.selfiemaster.beautylive.OrientationTracker.INSTANCE.addObserver(context, listener);
    }

    private void stopListening() {
        com.teltario.selfiemaster.beautylive.OrientationTracker.INSTANCE.removeObserver(listener);
        listener = null;
    }

    public void start() {
        startListening();
    }

    public void stop() {
        stopListening();
    }

    public int getOrientation() {
        return orientation;
    }

    private class OrientationListener implements Observer2<Integer> {
        @Override
        public void onObserved(Integer value) {
            Log.v("SelfieMaster", "orientation change = " + value);
            // The value is stored before the preview is rotated, so getOrientation already
            // reflects the change when rotateTo runs.
            orientation = value;

            controller.previewView.rotateTo(value);
        }
    }
}
