/*
 * Classifies key codes: camera, D-pad center, Enter and headset hook count as camera keys, and
 * volume up and down as volume keys.
 */
package com.teltario.camera2.util2;

import android.view.KeyEvent;

public class KeyCodeChecks {
    public static boolean isCameraKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CAMERA ||
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
    }

    public static boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
