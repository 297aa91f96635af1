/*
 * Static camera2 helpers. They cover rotation math for JPEG orientation, CameraManager lookups of
 * characteristics and camera IDs, choice of preview and picture sizes by aspect ratio and display
 * size, listing output sizes for a format, a system-property check for forced shutter sound, and
 * the default display's size and rotation.
 */
package com.teltario.camera2.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.text.TextUtils;
import android.util.Size;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.teltario.camera2.feature.RatioFeature;
import com.teltario.camera2.util2.AppLog;
import com.teltario.camera2.util2.SystemPropertyReader;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
    /**
     *  Return the rotation resulting from combining the camera-device orientation and the UI-orientation.
     *
     * @param base Base angle will be turned.
     * @param orientation Angle of a rotation.
     * @param reverse If true, the orientation is subtracted from the base angle instead of added.
     */
    public static int computeRotation(int base, int orientation, boolean reverse) {
        // Example: base 90 and orientation 270. With reverse, (360 - 270) % 360 = 90 and (90 + 90)
        // % 360 = 180. Without reverse, (90 + 270) % 360 = 0. The inner % 360 maps a reversed 0 to
        // 0 instead of 360. Negative inputs give negative results, so angles should be 0 to 359.
        int rotation = reverse ? (360 - orientation) % 360 : orientation;

        return (base + rotation) % 360;
    }

    public static int getJpegOrientation(int deviceOrientationAngle, CameraCharacteristics characteristics) {
        // An unknown device orientation returns 0 without reading the characteristics.
        if (deviceOrientationAngle == OrientationEventListener.ORIENTATION_UNKNOWN) return 0;
        // For front-facing lenses the device angle is subtracted from the sensor orientation
        // instead of added.
        boolean reverseByLensFacing = (characteristics.get(CameraCharacteristics.LENS_FACING)
                == CameraCharacteristics.LENS_FACING_FRONT);

        return computeRotation(
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION),
                deviceOrientationAngle,
                reverseByLensFacing);
    }

    /**
     * Returns null when there is no CameraManager or the camera cannot be accessed.
     */
    public static CameraCharacteristics getCameraCharacteristics(Context context, String cameraId) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        CameraCharacteristics characteristics = null;
        if(manager != null) {
            try {
                characteristics = manager.getCameraCharacteristics(cameraId);
            } catch(CameraAccessException cae) {
                // camera not accessible, return null.
            }
        }

        return characteristics;
    }

    public static Size pickPreviewSize(Context context, List<Size> sizes, float aspectRatio) {
        return pickPreviewSizeFor(context, sizes, aspectRatio, getWindowSize(context));
    }

    public static Size pickPreviewSizeFor(Context context, List<Size> sizes, float aspectRatio, Size target) {
        int index = findBestSizeIndex(context, sizes, aspectRatio, target);

        // findBestSizeIndex returns -1 only for a null or empty list, and that case yields a 0x0
        // size.
        return index == -1 ? new Size(0, 0) : sizes.get(index);
    }

    /**
     * The first size in list order whose ratio approximately matches wins, not the largest. A 0x0
     * size means no match was found.
     */
    public static Size findPictureSize(List<Size> sizes, double aspectRatioTarget) {
        for(Size size: sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            float aspectRatio = RatioFeature.AspectRatio.getAspectRatio(width, height);
            if(RatioFeature.AspectRatio.isApproximately(aspectRatio, (float) aspectRatioTarget)) {
                AppLog.logDebug("Camera2Utility", "find the first matched picture size: " + width + "x" + height);
                return new Size(width, height);
            }
        }
        AppLog.logWarning("Camera2Utility", "can not find matched picture size.");

        return new Size(0, 0);
    }

    /**
     * Returns an empty list when characteristics is null or the format has no output sizes.
     */
    public static List<Size> getOutputSizes2(CameraCharacteristics characteristics, int format) {
        ArrayList<Size> sizesList = new ArrayList<>();
        if(characteristics != null) {
            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            Size[] outputSizes = streamConfigurationMap.getOutputSizes(format);
            if (outputSizes != null) {
                sizesList.ensureCapacity(outputSizes.length);
                for (Size size : outputSizes) sizesList.add(size);
            }
        }

        return sizesList;
    }

    public static boolean isShutterSoundForced() {
        String forceCameraShutterVolume = SystemPropertyReader.getStringWithDefault("ro.camera.sound.forced", "0");

        // When the property is unset, the default "0" applies. Empty and "0" mean not forced, and
        // any other value means forced.
        return !TextUtils.isEmpty(forceCameraShutterVolume) && !forceCameraShutterVolume.equals("0");
    }

    public static String[] getCameraIdList(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        String[] cameraList = null;
        if(manager != null) {
            try {
                cameraList = manager.getCameraIdList();
            } catch (CameraAccessException cae) {
                cae.printStackTrace();
            }
        }

        // Returns null when there is no CameraManager or the ID list cannot be read.
        return cameraList;
    }

    public static int findBestSizeIndex(Context context, List<Size> sizes, float aspectRatio, Size target) {
        if(sizes == null) return -1;

        // The shorter side of the target is compared with each size's height.
        int tHeight = Math.min(target.getWidth(), target.getHeight()); // portrait

        float minDiff = Float.MAX_VALUE;
        int found = -1;
        for (int i = 0; i < sizes.size(); ++i) {
            Size size = sizes.get(i);
            float sizeRatio = (float) size.getWidth() / size.getHeight();

            if(RatioFeature.AspectRatio.isApproximately(sizeRatio, aspectRatio)) {
                float diff = Math.abs(size.getHeight() - tHeight);
                // Ties prefer the smaller height. With tHeight 1080 and heights 1160 then 1000,
                // both 80 away, 1160 is taken first and then replaced by 1000 because it is below
                // the target. In the opposite order, 1000 is kept.
                if (diff < minDiff || (diff == minDiff && size.getHeight() < tHeight)) {
                    minDiff = diff;
                    found = i;
                }
            }
        }

        // The fallback ignores aspect ratio and takes the height closest to the target. Ties keep
        // the earliest index.
        if (found == -1) {
            AppLog.logWarning("Camera2Utility", "No preview size match the aspect ratio. available sizes: " + sizes);
            minDiff = Float.MAX_VALUE;
            for (int i = 0; i < sizes.size(); ++i) {
                Size size = sizes.get(i);
                float diff = Math.abs(size.getHeight() - tHeight);
                if (diff < minDiff) {
                    minDiff = diff;
                    found = i;
                }
            }
        }

        return found;
    }

    /**
     * The dimensions come from the default display's getSize, so width and height swap with the
     * display rotation.
     */
    public static Size getWindowSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return new Size(size.x, size.y);
    }

    public static int getDisplayRotationDegrees(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display window = wm.getDefaultDisplay();

        // Unexpected rotation values map to 0.
        switch (window.getRotation()) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }
}
