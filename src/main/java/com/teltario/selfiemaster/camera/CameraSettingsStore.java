/*
 * Persists a CameraSettingsState in a private SharedPreferences file and restores it. loadState
 * reads each setting and writes it into the shared state, using defaults for missing keys.
 * saveState writes the same keys back, one flash entry for each camera id and capture mode. Enums
 * are stored as ordinals, so reordering FlashMode or CaptureMode constants changes what saved
 * values mean.
 */
package com.teltario.selfiemaster.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.selfiemaster.camera.params.FlashMode;
import com.teltario.selfiemaster.mode.CaptureMode;

public class CameraSettingsStore {
    private Context context;
    private CameraSettingsState state;
    private SharedPreferences prefs;

    public CameraSettingsStore(Context context, CameraSettingsState state) {
        this.context = context;
        this.state = state;

        initPrefs();
    }

    private void initPrefs() {
        prefs = context.getSharedPreferences("camera_states_shared_preference",
                Context.MODE_PRIVATE);
    }

    public void loadState() {
        final String cameraId = prefs.getString(
                "selfiemaster_camera_id", "1");
        state.setCameraId(cameraId);

        final String lastFacingCameraId = prefs.getString("selfiemaster_last_facing_camera_id", "0");
        state.setLastFacingCameraId(lastFacingCameraId);

        final int captureModeIndex =
                prefs.getInt("camera_mode", CaptureMode.CAMERA.ordinal());
        // A stored index outside the current CaptureMode range throws
        // ArrayIndexOutOfBoundsException here.
        state.setMode(CaptureMode.values()[captureModeIndex]);

        // Every camera id needs an entry in state.flashModes already, or setFlashMode fails on the
        // null array.
        for (String cid : state.cameraIds) {
            for (int j = 0; j < CaptureMode.values().length; j++) {
                FlashMode _secondFlashMode = FlashMode.FLASH_AUTO;
                // With no saved value, VIDEO defaults to flash off and every other mode to auto,
                // which overrides the all-auto values the controller set up.
                if (CaptureMode.values()[j] == CaptureMode.VIDEO) {
                    _secondFlashMode = FlashMode.FLASH_OFF;
                }

                final int flashModeIndex = prefs.getInt(
                        "flash_mode" + cid + CaptureMode.values()[j], _secondFlashMode.ordinal());
                state.setFlashMode(cid, CaptureMode.values()[j], FlashMode.values()[flashModeIndex]);
            }
        }

        final int beautyLevel = prefs.getInt("beauty_level", 5);
        state.setBeautyLevel(beautyLevel);
    }

    public void saveState() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("selfiemaster_camera_id", state.getCameraId());

        editor.putString("selfiemaster_last_facing_camera_id", state.getLastFacingCameraId());

        editor.putInt("camera_mode", state.getMode().ordinal());

        for (String cid : state.cameraIds) {
            for (int j = 0; j < CaptureMode.values().length; j++) {
                editor.putInt(
                        "flash_mode" + cid + CaptureMode.values()[j],
                        state.getFlashMode(cid, CaptureMode.values()[j]).ordinal());
            }
        }
        editor.putInt("beauty_level", state.getBeautyLevel());
        // apply updates the preferences in memory at once and writes to disk in the background.
        editor.apply();
    }
}
