/*
 * Plain in-memory holder for the camera settings, shared by the controller and the store. Flash
 * modes are kept per camera id as arrays indexed by CaptureMode ordinal. The overloads without a
 * camera id use the current cameraId, so it must be set first.
 */
package com.teltario.selfiemaster.camera;

import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.mode.CaptureMode;

import java.util.HashMap;

class CameraSettingsState {
    /**
     * Keyed by camera id; each array is indexed by CaptureMode.ordinal() and filled by the
     * controller before any read.
     */
    public HashMap<String, FlashMode[]> flashModes;
    public String[] cameraIds;
    /**
     * Starts as CAMERA and the beauty level starts at 0 until the store loads saved values.
     */
    private CaptureMode mode = CaptureMode.CAMERA;
    private String cameraId;
    private String lastFacingCameraId;
    private int beautyLevel;

    CameraSettingsState() {
    }

    public FlashMode getFlashMode(CaptureMode captureMode) {
        return getFlashMode(cameraId, captureMode);
    }

    /**
     * An id with no entry makes get return null, so indexing it throws NullPointerException; a
     * null current cameraId fails the same way unless null was put as a key.
     */
    public FlashMode getFlashMode(String cid, CaptureMode captureMode) {
        return flashModes.get(cid)[captureMode.ordinal()];
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setBeautyLevel(int beautyLevel) {
        this.beautyLevel = beautyLevel;
    }

    public void setFlashMode(CaptureMode captureMode, FlashMode mode) {
        setFlashMode(cameraId, captureMode, mode);
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setFlashMode(String cid, CaptureMode captureMode, FlashMode mode) {
        flashModes.get(cid)[captureMode.ordinal()] = mode;
    }

    public int getBeautyLevel() {
        return beautyLevel;
    }

    public void setMode(CaptureMode mode) {
        this.mode = mode;
    }

    public void setLastFacingCameraId(String lastFacingCameraId) {
        this.lastFacingCameraId = lastFacingCameraId;
    }

    public CaptureMode getMode() {
        return mode;
    }

    public String getLastFacingCameraId() {
        return lastFacingCameraId;
    }

}
