/*
 * Holds the camera settings for one activity: which camera is used, the last facing camera, the
 * capture mode, a beauty level and a flash mode for each camera and capture mode. The constructor
 * builds a CameraSettingsState with every flash slot set to FLASH_AUTO, then hands that same state
 * object to a CameraSettingsStore. Setters and getters act on the in-memory state only, while
 * loadState and saveState read and write it through SharedPreferences. Because the controller and
 * the store share one state object, anything loaded is seen by the getters at once.
 */
package com.teltario.selfiemaster.camera;

import android.app.Activity;

import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.mode.CaptureMode;

import java.util.HashMap;

class CameraSettingsController {
    private Activity activity;
    String[] cameraIds;
    private CameraSettingsState state;
    private CameraSettingsStore store;

    /**
     * cameraIds must be non-null, since initState reads its length at once, and it fixes which
     * cameras get flash slots.
     */
    CameraSettingsController(Activity activity, String[] cameraIds) {
        this.activity = activity;
        this.cameraIds = cameraIds;

        initState();
    }

    /**
     * The flash map must be filled before the store is created, because the store's loadState
     * writes into the arrays for each camera id.
     */
    private void initState() {
        state = new CameraSettingsState();
        state.cameraIds = this.cameraIds;

        final int camCount = cameraIds.length;
        // One entry per camera id, each an array with one slot per CaptureMode constant; for
        // example, two cameras give two arrays of CaptureMode.values().length slots.
        state.flashModes = new HashMap<>(camCount);
        for (int i = 0; i < camCount; ++i) {
            final FlashMode[] flash_modes = new FlashMode[CaptureMode.values().length];
            for (int j = 0; j < flash_modes.length; j++) {
                flash_modes[j] = FlashMode.FLASH_AUTO;
            }
            final String cid = state.cameraIds[i];
            state.flashModes.put(cid, flash_modes);
        }

        store = new CameraSettingsStore(activity, state);
    }

    public String getLastFacingCameraId() {
        return state.getLastFacingCameraId();
    }

    public void setBeautyLevel(int beautyLevel) {
        state.setBeautyLevel(beautyLevel);
    }

    public void setMode(CaptureMode mode) {
        state.setMode(mode);
    }

    /**
     * Writes only when the value differs from the current one; the slot used is the one for the
     * current camera id, which must be set and listed in cameraIds.
     */
    public void setFlashMode(CaptureMode captureMode, FlashMode mode) {
        if (mode == this.state.getFlashMode(captureMode)) {
            return;
        }

        state.setFlashMode(captureMode, mode);
    }

    public void setCameraId(String cameraId) {
        state.setCameraId(cameraId);
    }

    public String getCameraId() {
        return state.getCameraId();
    }

    public void setLastFacingCameraId(String lastFacingCameraId) {
        state.setLastFacingCameraId(lastFacingCameraId);
    }

    public int getBeautyLevel() {
        return state.getBeautyLevel();
    }

    public CameraSettingsState getState() {
        return state;
    }

    public void saveState() {
        store.saveState();
    }

    public void loadState() {
        store.loadState();
    }
}
