package com.teltario.camera2.capture;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.teltario.camera2.capability.Camera2Capability;
import com.teltario.camera2.capability.CameraDefaults;
import com.teltario.camera2.capture3.CameraStateMachine.CameraState;
import com.teltario.camera2.capture4.SurfaceConfig;
import com.teltario.camera2.TestCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Camera2BasePreviewTest {

    static CameraState awaitState(Camera2Base camera, CameraState state) throws InterruptedException {
        for (int i = 0; i < 500 && camera.getCallbackSnapshot() != state; i++) {
            Thread.sleep(10);
        }
        return camera.getCallbackSnapshot();
    }

    @Test
    public void opensCameraAndRunsRepeatingPreview() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestCameras.add(context);
        CameraManager manager = context.getSystemService(CameraManager.class);
        Camera2Base camera = new Camera2Base(context, null);

        camera.setCameraDevice(new Camera2Capability("1", manager.getCameraCharacteristics("1"), new CameraDefaults()));
        assertEquals(CameraState.OPENED, awaitState(camera, CameraState.OPENED));

        camera.setSurfaceConfig(new SurfaceConfig.SurfaceConfigBuilder()
                .setPictureSize(new Size(640, 480)).setFormat(ImageFormat.JPEG)
                .setOutputSize(new Size(320, 240)).build());
        assertEquals(CameraState.CAMERA_PREVIEWING, awaitState(camera, CameraState.CAMERA_PREVIEWING));
        camera.release();
    }
}
