/*
 * Turns the raw degrees of an OrientationEventListener into one of four quarter turns and reports
 * only when the quarter changes. The comparison and the stored value are updated in the sensor
 * callback, while the listeners are called later through a message posted to the handler. The
 * current value can be read from any thread through getOrientation, and it keeps its last value
 * after stop.
 */
package com.teltario.camera2.device;

import android.content.Context;
import android.os.Handler;
import android.view.OrientationEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's physical orientation, snapped to 0, 90, 180 or 270 degrees. A change is
 * handed to the listeners on the given handler's thread.
 */
public class OrientationMonitor {

    public interface Listener {
        void onOrientationChanged(OrientationMonitor monitor, Orientation orientation);
    }

    public enum Orientation {
        ORIENTATION_0(0),
        ORIENTATION_90(90),
        ORIENTATION_180(180),
        ORIENTATION_270(270);

        private final int value;

        Orientation(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Snaps to the nearest quarter turn: 44 gives 0, 45 gives 90, 350 gives 0.
         */
        static Orientation fromDegrees(int degrees) {
            // Adding 45 before dividing rounds to the nearest quarter: 224 gives 269 / 90 = 2
            // (180), 225 gives 3 (270), and the modulo folds 315 to 359 back to 0.
            return values()[((degrees + 45) / 90) % 4];
        }
    }

    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final OrientationEventListener eventListener;
    /**
     * Volatile because the callback writes it on one thread while getOrientation may read it on
     * another.
     */
    private volatile Orientation orientation = Orientation.ORIENTATION_0;

    public OrientationMonitor(Context context, Handler handler) {
        this.handler = handler;
        this.eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Reported when the device lies flat; it is skipped so the last known quarter is
                // kept.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                Orientation snapped = Orientation.fromDegrees(degrees);
                // Movement within the same quarter posts nothing.
                if (snapped != orientation) {
                    orientation = snapped;
                    // snapped is captured at the moment of change, so each posted message carries
                    // its own value even if the orientation moves again before it runs.
                    OrientationMonitor.this.handler.post(() -> dispatch(snapped));
                }
            }
        };
    }

    private void dispatch(Orientation changed) {
        for (Listener listener : listeners) {
            listener.onOrientationChanged(this, changed);
        }
    }

    public void start() {
        // If the device cannot detect orientation the listener is never enabled, and the
        // orientation stays at 0.
        if (eventListener.canDetectOrientation()) {
            eventListener.enable();
        }
    }

    public void stop() {
        eventListener.disable();
    }

    public void addListener(Listener listener) {
        // A listener already registered is not added twice; the copy-on-write list lets listeners
        // change during a dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
