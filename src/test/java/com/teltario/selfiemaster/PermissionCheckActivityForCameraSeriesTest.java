/*
 * Checks the camera-series permission screen when every permission it is asked about is already
 * granted. During create it starts the redirect target at once, passing the requested mode as the
 * intent action with FLAG_ACTIVITY_CLEAR_TOP, and then finishes itself. Only create is run, so the
 * redirect has to happen in that step.
 */
package com.teltario.selfiemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.teltario.selfiemaster.camera.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityForCameraSeriesTest {

    @Test
    public void grantedPermissionsRedirectToTheTargetWithItsMode() {
        String[] permissions = {Manifest.permission.CAMERA};
        // Granting before the activity is built is what lets it skip asking for anything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionCheckActivityForCameraSeries.class)
                .putExtra("permission", permissions)
                .putExtra("redirect_target", CameraActivity.class.getName())
                .putExtra("redirect_target_mode", "action_mode_video");
        PermissionCheckActivityForCameraSeries activity =
                Robolectric.buildActivity(PermissionCheckActivityForCameraSeries.class, intent).create().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("action_mode_video", next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
