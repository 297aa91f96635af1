/*
 * Turns gyroscope readings into a three-state signal: the angular speed of each event is compared
 * with a fixed threshold, and only a change of state is handed on. The state is updated at once in
 * the sensor callback, while the listeners are told later through a message posted to the handler.
 * stop unregisters and puts the state back to idle without telling anyone, so after a restart the
 * first movement is reported afresh.
 */
package com.teltario.camera2.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the gyroscope for the camera being moved and then held still again. The listeners get
 * each state change on the given handler's thread: STATE_MOVING while the angular speed is above
 * the threshold, then STATE_STABLE once it has dropped below it.
 */
public class GyroSensor {

    public static final int STATE_IDLE = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_STABLE = 2;

    /** Angular speed, in rad/s, above which the camera counts as moving. */
    private static final float MOVING_THRESHOLD = 0.5f;

    public interface Listener {
        void onStateChanged(int state);
    }

    private final Handler handler;
    private final SensorManager sensorManager;
    private final Sensor gyroscope;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written only by changeState and stop; idle goes only to moving, moving only to stable, and
     * stable only back to moving.
     */
    private int state = STATE_IDLE;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Length of the angular velocity vector in rad/s: (0.3, 0.4, 0) gives exactly 0.5,
            // which is not above the threshold, so it counts as still.
            boolean moving = Math.sqrt(x * x + y * y + z * z) > MOVING_THRESHOLD;
            if (moving && state != STATE_MOVING) {
                changeState(STATE_MOVING);
            } else if (!moving && state == STATE_MOVING) {
                changeState(STATE_STABLE);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public GyroSensor(Context context, Handler handler) {
        this.handler = handler;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or no gyroscope; start and stop then register
        // nothing, and the state never leaves idle.
        this.gyroscope = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
    }

    private void changeState(int newState) {
        state = newState;
        // newState is captured by the posted message, so each message carries the state it was
        // made for even if more changes follow before it runs.
        handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onStateChanged(newState);
            }
        });
    }

    public void start() {
        if (gyroscope != null) {
            // SENSOR_DELAY_UI asks for the slower, display-rate stream of events.
            sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (gyroscope != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        state = STATE_IDLE;
    }

    public void addListener(Listener listener) {
        // A listener already registered is not added twice; the copy-on-write list lets listeners
        // be added or removed while a dispatch is looping over it.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
}
