/*
 * Callbacks for open success or failure, one sampled preview frame, and JPEG picture bytes.
 */
package com.teltario.selfiemaster.camera2;

public interface CameraEventListener {
    void onCameraOpened(String cameraId);

    void onFrameData(byte[] data);

    void onCameraOpenFailed(String cameraId);

    void onPictureData(byte[] data);
}
