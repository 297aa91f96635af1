package com.teltario.selfiemaster.live;

import com.teltario.selfiemaster.camera2.CameraEventListener;

/**
 * Every CameraEventListener method does nothing, so subclasses override only the events they
 * handle.
 */
public class NoOpCameraCallback implements CameraEventListener {
    @Override
    public void onFrameData(byte[] data) {
        // ignore
    }

    @Override
    public void onPictureData(byte[] data) {
        // ignore
    }

    @Override
    public void onStatus(String status) {
        // ignore
    }

    @Override
    public void onError2(String error) {
        // ignore
    }

}
