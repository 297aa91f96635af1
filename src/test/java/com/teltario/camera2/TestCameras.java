package com.teltario.camera2;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Rational;

import com.teltario.start.AppStart;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

/** The two cameras of the start runner, with the further characteristics camera2 capture reads. */
public class TestCameras {
    public static void add(Context context) throws Exception {
        AppStart.addCameras(context);
        CameraManager manager = context.getSystemService(CameraManager.class);
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics c = manager.getCameraCharacteristics(id);
            ShadowCameraCharacteristics sc = Shadow.extract(c);
            sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, "0".equals(id));
            sc.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0, 1});
            sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3, 4});
            sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
            sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
            sc.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        }
    }
}
