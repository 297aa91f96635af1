/*
 * Single callback that reports a change to an integer state.
 */
package com.teltario.camera2.widget;

public interface StateChangeListener {
        void onStateChanged(int state);
    }
