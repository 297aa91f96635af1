/*
 * Holds only the Listener interface, a pair of start and stop callbacks.
 */
package com.teltario.selfiemaster.camera2;

public abstract class Callbacks {

    public interface Listener {

        void onStart();

        void onStop();

    }
}
