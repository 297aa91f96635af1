/*
 * Lets a thread wait until a CameraCaptureSession reports ready. Each registered session has an
 * AtomicInteger keyed by its hashCode(), where -1 means not ready, 1 means ready and 0 means
 * released. register creates an entry at -1, and markNotReady resets it to -1 before an operation.
 * markReady sets 1 and wakes waiters, and unregister or releaseAll remove entries and set 0 so
 * waiters wake. The map lock is held only for lookups, and each value is read and changed under
 * its own monitor.
 */
package com.teltario.camera2.capture2;

import android.hardware.camera2.CameraCaptureSession;

import com.teltario.camera2.util2.AppLog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionReadyTracker {

    /**
     * Keyed by session.hashCode(). Each value is also the monitor used to wait for that session.
     */
    private HashMap<Integer, AtomicInteger> sessionLocks;

    public SessionReadyTracker() {
        this.sessionLocks = new HashMap<>();
    }

    public void releaseAll() {
        AtomicInteger[] locks;
        // Entries are copied and cleared under the map lock, and waiters are woken afterwards, so
        // the map lock is never held while taking a session lock.
        synchronized (this.sessionLocks) {
            locks = new AtomicInteger[this.sessionLocks.size()];
            this.sessionLocks.values().toArray(locks);
            this.sessionLocks.clear();
        }

        for(AtomicInteger lock: locks) {
            if(lock != null) {
                synchronized (lock) {
                    lock.set(0);
                    lock.notifyAll();
                }
            }
        }
    }

    public void markNotReady(CameraCaptureSession session) {
        AtomicInteger sessionLock;
        synchronized (this.sessionLocks) {
            sessionLock = this.sessionLocks.get(session.hashCode());
        }

        if(sessionLock != null) {
            synchronized (sessionLock) {
                AppLog.logDebug("CaptureSessionHelper", "prepareWaitOnReady: sessionCloseLock found");
                // Sessions that were never registered are only logged, and a later wait for them
                // returns immediately.
                sessionLock.set(-1);    // prepare for onReady invoked.
            }
        } else {
            AppLog.logDebug("CaptureSessionHelper", "prepareWaitOnReady: sessionCloseLock is not found");
        }
    }

    public void waitUntilReady(CameraCaptureSession session) {
        AtomicInteger sessionLock;
        synchronized (this.sessionLocks) {
            sessionLock = this.sessionLocks.get(session.hashCode());
        }

        if(sessionLock != null) {
            synchronized (sessionLock) {
                try {
                    String result;
                    // There is a single bounded wait of up to 2000 ms with no loop. It returns
                    // after a notify, a timeout or a spurious wakeup, and the state is only
                    // logged, never returned. An interrupt is logged and swallowed, and catching
                    // InterruptedException leaves the thread's interrupt flag cleared.
                    if (sessionLock.get() == -1) {
                        AppLog.logDebug("CaptureSessionHelper", "waitOnReady: sessionCloseLock found, wait its state turns to onReady");
                        long start = System.currentTimeMillis();
                        sessionLock.wait(2000L);
                        long waitTime = System.currentTimeMillis() - start;
                        result = "waitOnReady: Result state=" + sessionLock.get() + " time=" + waitTime + "ms";
                    } else {
                        result = "waitOnReady: sessionCloseLock found, and its state already onReady";
                    }

                    AppLog.logDebug("CaptureSessionHelper", result);
                } catch (InterruptedException e) {
                    AppLog.logError("CaptureSessionHelper", "waitOnReady: The waiting for onReady has been interrupted.", e);
                }
            }
        } else {
            AppLog.logDebug("CaptureSessionHelper", "waitOnReady: sessionCloseLock is not found");
        }
    }

    public void register(CameraCaptureSession session) {
        synchronized (this.sessionLocks) {
            // An existing entry is left as it is, so registering again does not reset its state.
            if(!this.sessionLocks.containsKey(session.hashCode())) {
                this.sessionLocks.put(session.hashCode(), new AtomicInteger(-1));
            }
        }
    }

    public void unregister(CameraCaptureSession session) {
        AtomicInteger sessionLock;
        synchronized (this.sessionLocks) {
            // Removing the entry and setting it to 0 wakes any thread blocked in waitUntilReady
            // for this session.
            sessionLock = this.sessionLocks.remove(session.hashCode());
        }

        if(sessionLock != null) {
            synchronized (sessionLock) {
                sessionLock.set(0);
                sessionLock.notifyAll();
            }
        }
    }

    public void markReady(CameraCaptureSession session) {
        AtomicInteger sessionLock;
        synchronized (this.sessionLocks) {
            sessionLock = this.sessionLocks.get(session.hashCode());
        }

        if(sessionLock != null) {
            synchronized (sessionLock) {
                sessionLock.set(1);
                sessionLock.notifyAll();
            }
        }
    }
}
