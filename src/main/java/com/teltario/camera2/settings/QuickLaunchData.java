/*
 * Holds the quick-launch camera id, capture mode, picture size and preview size in one Bundle,
 * under the fixed names from the single static Keys instance. PreferenceSettingsStore fills it
 * when reading and copies the whole bundle into preferences when writing, so these key strings are
 * also the stored preference names. The mode is kept as its CaptureMode ordinal.
 */
package com.teltario.camera2.settings;

import android.os.Bundle;
import android.util.Size;

import com.teltario.camera2.capturemode.CameraModes;
import com.teltario.camera2.capturemode.CameraModes.CaptureMode;

class QuickLaunchData {

    /**
     * Shared by all instances and by PreferenceSettingsStore, so reads and writes use the same
     * names.
     */
    private static final Keys keys = new Keys();
    private final Bundle bundle;

    QuickLaunchData() {
        bundle = new Bundle();
    }

    public static Keys getKeys() {
        return keys;
    }

    public void setPictureSize(Size pictureSize) {
        bundle.putSize(keys.pictureSizeKey(), pictureSize);
    }

    public void setMode(CameraModes.CaptureMode mode) {
        bundle.putInt(keys.modeIdKey(), mode.ordinal());
    }

    public void setCameraId(String cameraId) {
        bundle.putString(keys.cameraIdKey(), cameraId);
    }

    Bundle getBundle() {
        return bundle;
    }

    public void setPreviewSize(Size previewSize) {
        bundle.putSize(keys.previewSizeKey(), previewSize);
    }

    public String getCameraId() {
        return bundle.getString(keys.cameraIdKey());
    }

    public CaptureMode getMode() {
        int modeId = bundle.getInt(keys.modeIdKey(), -1);

        // -1 means the mode was never set; getMode returns null in that case instead of calling
        // fromOrdinal.
        return modeId != -1 ? CaptureMode.fromOrdinal(modeId) : null;
    }

    public Size getPictureSize() {
        return bundle.getSize(keys.pictureSizeKey());
    }

    public Size getPreviewSize() {
        return bundle.getSize(keys.previewSizeKey());
    }

    public static class Keys {

        public String cameraIdKey() {
            return "camera_id";
        }

        public String modeIdKey() {
            return "mode_id";
        }

        public String pictureSizeKey() {
            return "picture_size";
        }

        public String previewSizeKey() {
            return "preview_size";
        }
    }
}
