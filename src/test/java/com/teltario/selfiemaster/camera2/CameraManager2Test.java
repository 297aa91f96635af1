package com.teltario.selfiemaster.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.teltario.start.DeviceCamera;
import com.teltario.selfiemaster.camera.params.FocusMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class CameraManager2Test {

    @Test
    public void applyParametersPushesThemAndStartsThePreview() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.setupActivity(Activity.class);
        final CameraManager2 manager = new CameraManager2(activity);
        final CountDownLatch opened = new CountDownLatch(1);
        manager.setCameraCallback(new CameraEventListener() {
            @Override
            public void onError2(String cameraId) {
                manager.setPreviewSize(1280, 960);
                manager.setFocusMode(FocusMode.FOCUS_MODE_INFINITY);
                manager.applyParameters();
                opened.countDown();
            }

            @Override
            public void onFrameData(byte[] data) {
            }

            @Override
            public void onStatus(String cameraId) {
            }

            @Override
            public void onPictureData(byte[] data) {
            }
        });
        manager.openLegacyCamera("0");
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        manager.setSurfaceHolder(new SurfaceView(activity).getHolder());

        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "controller"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, camera.getParameters().getFocusMode());
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
    }
}
