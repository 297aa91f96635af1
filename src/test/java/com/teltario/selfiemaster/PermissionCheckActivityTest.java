/*
 * Covers the two paths of the permission screen's grant button. The normal path requests camera,
 * storage and audio together, and once all are granted it starts SelfieMasterActivity and
 * finishes. When the permission preferences already mark the camera permission, the button instead
 * opens the system app details screen for a result. Both tests build the activity through start,
 * with needRestartApp set.
 */
package com.teltario.selfiemaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {

    /**
     * Order matters here: the request is compared with assertArrayEquals, so these must be listed
     * in the order the activity requests them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private static PermissionCheckActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionCheckActivity.class)
                .putExtra("needRestartApp", true);
        return Robolectric.buildActivity(PermissionCheckActivity.class, intent).setup().get();
    }

    @Test
    public void grantingAsksForAllThreeAndRestartsTheMainPage() {
        PermissionCheckActivity activity = start();
        activity.findViewById(R.id.grantPermissionButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // The shadow grants are set before the result callback runs, so the app's granted state
        // agrees with the all-granted result array passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, granted);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelfieMasterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permanentlyRefusedSendsToAppSettings() {
        // A true value stored under the camera permission name in the permission preferences leads
        // to the settings path. commit writes it synchronously, before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("permission", Context.MODE_PRIVATE).edit()
                .putBoolean(Manifest.permission.CAMERA, true).commit();
        PermissionCheckActivity activity = start();
        activity.findViewById(R.id.grantPermissionButton).performClick();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(456, settings.requestCode);
        assertEquals("com.android.settings.applications.InstalledAppDetails",
                settings.intent.getComponent().getClassName());
    }
}
