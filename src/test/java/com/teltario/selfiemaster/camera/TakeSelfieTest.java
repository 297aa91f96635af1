/*
 * Takes a photo on the camera screen started in camera mode. It checks the rotation set on the
 * JPEG and that the filter screen opens on a file holding exactly the bytes the shadow camera
 * delivered. It then checks that destroying the screen ends the thread that saved the picture. The
 * saver thread is found by reflection through the controller, its picture saver and that saver's
 * handler.
 */
package com.teltario.selfiemaster.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;

import com.teltario.filter.FilterActivity;
import com.teltario.start.DeviceCamera;
import com.teltario.start.DeviceRenderScript;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class})
public class TakeSelfieTest {

    @Test
    public void captureSavesTheJpegAndOpensTheFilterScreenOnIt() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_camera");
        Camera camera = CameraHost.camera(activity);

        activity.findViewById(R.id.camera_video_capture_btn).performClick();
        // The front camera held upright: the JPEG is turned by 270 degrees.
        assertEquals(270, camera.getParameters().getInt("rotation"));
        Intent filter = CameraHost.nextStarted(activity);
        assertEquals(FilterActivity.class.getName(), filter.getComponent().getClassName());
        // The file named by the path_name extra must match the shadow camera's last picture byte
        // for byte, so any re-encoding on save fails here.
        assertArrayEquals(((DeviceCamera) Shadow.extract(camera)).lastPicture, Files.readAllBytes(Paths.get(filter.getStringExtra("path_name"))));

        // leaving the screen ends the thread that wrote the picture
        Handler saveHandler = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "pictureSaver"), "saveHandler");
        // The thread is taken from the handler's looper before teardown, while the saver still
        // exists.
        Thread saver = saveHandler.getLooper().getThread();
        CameraHost.started.pause().stop().destroy();
        // join waits at most one second, so a saver thread that does not end fails on isAlive and
        // does not hang the test.
        saver.join(1000);
        assertFalse(saver.isAlive());
    }
}
