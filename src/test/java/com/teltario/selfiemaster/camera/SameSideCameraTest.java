/*
 * Checks the same-side switch on a model that has two front cameras. A third camera entry, id 2
 * and facing front, is added before the screen starts. A tap on the preview must reveal the switch
 * button. Clicking it must release the camera opened at start, open camera 2, start its preview
 * and put a transition drawable over the preview. The controller's cameraId field and the
 * manager's preview flag are read by reflection while polling.
 */
package com.teltario.selfiemaster.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltario.start.DeviceCamera;
import com.teltario.start.DeviceRenderScript;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * On its own JVM: the camera config is fixed by the first device model the app sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class})
public class SameSideCameraTest {

    @Test
    public void sameSideButtonOpensTheSecondFrontCameraBehindABlurredFrame() throws Exception {
        // A model with two front cameras: the second one is camera 2.
        ShadowBuild.setDevice("ASUS_X00LD");
        // Device and manufacturer are set before the camera screen starts; once an earlier run in
        // the same JVM has fixed the config, these calls would no longer change it.
        ShadowBuild.setManufacturer("asus");
        Camera.CameraInfo second = new Camera.CameraInfo();
        second.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        second.orientation = 270;
        // CameraHost.start registers cameras 0 and 1; id 2 extends that list with a second front
        // camera, with orientation 270 like camera 1.
        ShadowCamera.addCameraInfo(2, second);
        CameraActivity activity = CameraHost.start("action_mode_camera");
        Camera first = CameraHost.camera(activity);
        View button = activity.findViewById(R.id.same_side_camera_switch_btn);
        // A tap on the preview puts the beauty bar away and shows the same-side button.
        long t = SystemClock.uptimeMillis();
        View preview = activity.findViewById(R.id.main_camera_video);
        // Only an ACTION_DOWN at the preview's centre, with meta state 0, is sent, and the assert
        // below shows that alone brings up the button.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        Object cameraController = ReflectionHelpers.getField(CameraHost.manager(activity), "controller");
        ImageView transition = activity.findViewById(R.id.camera_video_fullscreen_animation_view);
        // The switch completes asynchronously, so the loop polls up to 250 times at 20 ms until
        // all three conditions hold; on timeout it just ends and the asserts below show which
        // condition failed.
        for (int i = 0; i < 250 && !((int) ReflectionHelpers.getField(cameraController, "cameraId") == 2
                && CameraHost.manager(activity).isPreviewing()
                && transition.getDrawable() instanceof TransitionDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // The camera captured before the click must be released, so the switch closes the old
        // device and does not only open a new one.
        assertTrue(shadowOf(first).isReleased());
        assertEquals(2, (int) ReflectionHelpers.getField(cameraController, "cameraId"));
        // CameraHost.camera is read again here, so it returns the newly opened camera, not first.
        assertTrue(shadowOf(CameraHost.camera(activity)).isPreviewing());
        assertTrue(transition.getDrawable() instanceof TransitionDrawable);
    }
}
