package com.teltario.camera2.capturemode;

/**
 * Tells the capture UI when recording starts.
 */
class RecordingStateCallback extends CameraModes.ExtSessionAdapter {

    final RecordingMode mode;

    RecordingStateCallback(RecordingMode mode) {
        // ExtSessionAdapter is an inner class of CameraModes, so its enclosing instance must be passed
        // explicitly.
        mode.super();
        this.mode = mode;
    }

    @Override
    public void onExtStarted() {
        mode.uiMessenger.notifyVideoStart();
    }

}
