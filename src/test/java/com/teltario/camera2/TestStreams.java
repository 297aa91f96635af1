package com.teltario.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The test cameras plus the output sizes a camera reports (4:3 and 16:9 stills and previews). */
public class TestStreams {
    /** The camera HAL's format for JPEG streams; the map turns it into ImageFormat.JPEG. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

    public static void add(Context context) throws Exception {
        TestCameras.add(context);
        CameraManager manager = context.getSystemService(CameraManager.class);
        Size[] sizes = {new Size(1920, 1440), new Size(1920, 1080), new Size(1280, 960), new Size(1280, 720),
                new Size(640, 480)};
        for (String id : new String[]{"0", "1"}) {
            StreamConfigurationMapBuilder builder = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) {
                builder.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
                builder.addOutputSize(ImageFormat.YUV_420_888, size);
                builder.addOutputSize(size);
            }
            ShadowCameraCharacteristics sc = Shadow.extract(manager.getCameraCharacteristics(id));
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, builder.build());
        }
    }
}
