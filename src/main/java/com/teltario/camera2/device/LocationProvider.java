/*
 * Registers one listener with every enabled provider among GPS and network, and keeps whichever
 * location arrived last. The updates arrive on the main looper and are written under this object's
 * lock, the same lock the public methods take, so getLocation may be called from any thread. stop
 * removes the updates, and release also forgets the stored location.
 */
package com.teltario.camera2.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.teltario.camera2.util2.AppLog;

/**
 * Keeps the latest location from the GPS and network providers while started, for tagging
 * captures. Without the location permission nothing is recorded and getLocation gives null.
 */
public class LocationProvider {
    private static final String TAG = "LocationProvider";
    /**
     * At most one update per second from each provider; the distance of 0 passed with it asks for
     * updates however little the device moves.
     */
    private static final long MIN_TIME_MS = 1000L;

    private final LocationManager locationManager;
    private Location lastLocation;
    /**
     * Set once at least one provider accepted the request; if every provider failed it stays
     * false, and a later start tries again.
     */
    private boolean started = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Locks the outer instance, so a new location cannot change while a synchronized
            // method reads or clears it.
            synchronized (LocationProvider.this) {
                // Both providers write the same field, so the newest callback wins whatever its
                // accuracy.
                lastLocation = location;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationProvider(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void start() {
        if (started || locationManager == null) {
            return;
        }
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0f, locationListener, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                AppLog.logWarning(TAG, "start: no updates from " + provider + ": " + e.getMessage());
            }
        }
    }

    public synchronized void stop() {
        if (started) {
            // A single removeUpdates call drops the listener from every provider it was registered
            // with.
            locationManager.removeUpdates(locationListener);
            started = false;
        }
    }

    /**
     * Stops the updates and forgets the last location.
     */
    public synchronized void release() {
        stop();
        // getLocation gives null from here until a new update arrives after the next start.
        lastLocation = null;
    }

    public synchronized Location getLocation() {
        return lastLocation;
    }
}
