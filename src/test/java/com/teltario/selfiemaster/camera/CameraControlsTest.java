/*
 * Tests the camera screen's controls with the DeviceCamera and DeviceRenderScript shadows in place
 * of the device camera and RenderScript, mostly on activities started through CameraHost. It drags
 * the beauty arc and checks the level text, the camera parameter and the stored level. It also
 * opens the flash menu, switches between the front and back cameras, and checks the viewer
 * thumbnail and the picker that button opens. It turns the device through OrientationTracker's
 * listener, and checks the redirect to the permission screen for a directly created activity.
 * Several steps poll the main looper while work finishes on other threads.
 */
package com.teltario.selfiemaster.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.photopicker.PhotoPickerActivity;
import com.teltario.start.DeviceCamera;
import com.teltario.start.DeviceRenderScript;
import com.teltario.selfiemaster.PermissionCheckActivityForCameraSeries;
import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.OrientationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, DeviceRenderScript.class})
public class CameraControlsTest {

    @Test
    public void draggingTheBeautyBarSetsTheCameraAndIsStored() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_camera");
        View bar = activity.findViewById(R.id.beauty_intensity_bar);
        ShadowLooper.idleMainLooper();
        // From the top of the arc to the left along it: three steps of 5 degrees, from level 5 to 8.
        float x = bar.getWidth() / 2f;
        // The arc radius dimension is scaled by the bar's actual width over its designed width,
        // giving the radius in the bar's own pixels.
        float radius = bar.getResources().getDimension(R.dimen.camera_video_beauty_intensity_bar_arc_radius)
                * bar.getWidth() / bar.getResources().getDimension(R.dimen.beauty_intensity_ui_designed_width);
        long t = SystemClock.uptimeMillis();
        // The touch starts at the bar's horizontal centre, 4 pixels below its top edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 4, 0));
        for (int step = 1; step <= 4; step++) {
            // Each move lies at step times 4 degrees from vertical, measured from a centre that is
            // radius minus 4 below the touch row, so its offset is (radius - 4) times the tangent
            // of the angle. For a radius of 204, the fourth step at 16 degrees gives 200 × 0.287,
            // about 57 pixels to the left.
            float dx = (float) ((radius - 4) * Math.tan(Math.toRadians(step * 4)));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x - dx, 4, 0));
        }
        // The release repeats the last move's 16-degree offset, so lifting the finger does not
        // change the angle.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - (float) ((radius - 4) * Math.tan(Math.toRadians(16))), 4, 0));

        assertEquals("8", ((TextView) activity.findViewById(R.id.beautification_btn_level_text)).getText().toString());
        // Only the prefix of the beauty parameter string is checked, so later fields in it may
        // vary.
        assertTrue(CameraHost.camera(activity).getParameters().get("asus_beauty").startsWith("1,96,"));
        // onPause is called directly so that the activity writes its state to the preferences read
        // next.
        activity.onPause();
        assertEquals(8, activity.getSharedPreferences("camera_states_shared_preference", Context.MODE_PRIVATE)
                .getInt("beauty_level", 0));
    }

    @Test
    public void flashMenuSetsTheCameraFlash() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_camera");

        activity.findViewById(R.id.camera_flash_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_video_ui_flash_options).getVisibility());
        // Choosing torch is expected both to set the camera flash mode and to hide the options
        // panel.
        activity.findViewById(R.id.camera_flash_option_torch).performClick();

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraHost.camera(activity).getParameters().getFlashMode());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_video_ui_flash_options).getVisibility());
    }

    @Test
    public void frontBackButtonOpensTheOtherCamera() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_camera");
        // The camera open before the switch is kept so that its release can be checked afterwards.
        Camera front = CameraHost.camera(activity);

        activity.findViewById(R.id.camera_front_back_btn).performClick();
        // The controller holding the camera id is reached through three private fields in turn,
        // named controller, cameraDevice and controller. Renaming any of them breaks this test.
        Object cameraController = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "controller"), "cameraDevice"), "controller");
        // the switch closes the front camera on the camera thread before the back one opens
        for (int i = 0; i < 250 && (int) ReflectionHelpers.getField(cameraController, "cameraId") != 0; i++) {
            // Each pass waits 20 ms and then idles the main looper so posted callbacks run. There
            // are at most 250 passes, about 5 seconds, before the assertions run anyway.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        CameraHost.waitForPreview(activity);

        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, (int) ReflectionHelpers.getField(cameraController, "cameraId"));
        assertTrue(shadowOf(CameraHost.camera(activity)).isPreviewing());
    }

    @Test
    public void viewerButtonShowsTheLastShotAndOpensThePicker() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        // A JPEG saved in DCIM/Camera before the activity starts gives the viewer button a last
        // shot to show.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_1.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CameraActivity activity = CameraHost.start("action_mode_camera");
        ImageView viewer = activity.findViewById(R.id.camera_video_viewer_btn);
        // the placeholder is a bitmap too: wait for the shot's
        for (int i = 0; i < 250 && shadowOf(viewer.getDrawable()).getCreatedFromResId() == R.drawable.asus_selfiemaster_ic_viewer; i++) {
            // Polling stops once the drawable was not created from the placeholder resource, after
            // at most 250 tries of 20 ms each.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(viewer.getDrawable() instanceof BitmapDrawable);
        assertNotEquals(R.drawable.asus_selfiemaster_ic_viewer, shadowOf(viewer.getDrawable()).getCreatedFromResId());

        viewer.performClick();

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker opens in camera mode, the mode the photo picker test shows listing only
        // DCIM/Camera.
        assertTrue(picker.getBooleanExtra("CAMERA_MODE", false));
    }

    @Test
    public void controlsTurnWithTheDevice() throws Exception {
        CameraActivity activity = CameraHost.start("action_mode_camera");
        // The orientation listener is read from the OrientationTracker singleton's private field
        // and called directly, so no sensor is involved.
        OrientationEventListener sensor = ReflectionHelpers.getField(OrientationTracker.INSTANCE, "orientationListener");

        // The reported orientation goes from 0 to 90 degrees. Afterwards each checked button's
        // private targetAngle must be 90.
        sensor.onOrientationChanged(0);
        sensor.onOrientationChanged(90);

        assertEquals(90, (int) ReflectionHelpers.getField(activity.findViewById(R.id.camera_video_capture_btn), "targetAngle"));
        assertEquals(90, (int) ReflectionHelpers.getField(activity.findViewById(R.id.camera_flash_btn), "targetAngle"));
    }

    @Test
    public void missingPermissionsGoToThePermissionScreen() {
        // Only create runs, on an activity built from a bare video action intent, so the redirect
        // must be started during create.
        CameraHost.addDevice();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, new Intent("action_mode_video"))
                .create().get();

        Intent check = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionCheckActivityForCameraSeries.class.getName(), check.getComponent().getClassName());
        // The permission screen receives the camera class name and the original action. These are
        // the same extras the camera-series permission test feeds in to get a redirect back in
        // that mode.
        assertEquals(CameraActivity.class.getName(),
                check.getStringExtra(PermissionCheckActivityForCameraSeries.EXTRA_REDIRECT_TARGET));
        assertEquals("action_mode_video",
                check.getStringExtra(PermissionCheckActivityForCameraSeries.EXTRA_REDIRECT_TARGET_MODE));
        assertTrue(activity.isFinishing());
    }
}
