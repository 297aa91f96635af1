/*
 * Implements onFrameData, onPictureData, onCameraOpenFailed and onCameraOpened with empty bodies,
 * so a subclass overrides only the events it needs, as the controller's camera callback does.
 */
package com.teltario.selfiemaster.live;

import com.teltario.selfiemaster.camera2.CameraEventListener;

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
    public void onCameraOpenFailed(String cameraId) {
        // ignore
    }

    @Override
    public void onCameraOpened(String cameraId) {
        // ignore
    }

}
