/*
 * Exercises the live-streaming screen against a stubbed white-list database, a single front camera
 * offering a 1280×720 preview, and one installed live app with a launcher activity and an icon.
 * The first test checks that camera 0 opened and that setting the level bar stores both the level
 * and a stored int. It checks that the shortcut grid and the favourites each hold that one app,
 * and that tapping its shortcut or the settings button starts the expected intents. The second
 * test turns the floating button off and checks that a tap first shows a dialog, whose negative
 * button then launches the app. Both tests wait for the lists, which are loaded on threads of
 * their own.
 */
package com.teltario.selfiemaster.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.teltario.selfiemaster.R;
import com.teltario.selfiemaster.beautylive.BeautyLiveFileNode;
import com.teltario.selfiemaster.beautylive.BeautyLivePreferences;
import com.teltario.selfiemaster.view.BeautyIntensityBar;
import com.teltario.stubs.BeautyLiveDbStubProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BeautyLiveActivityTest {

    // YouTube: on the default white list and one of the favourites.
    private static final ComponentName LIVE_APP =
            new ComponentName("com.google.android.youtube", "com.google.android.youtube.HomeActivity");
    /**
     * A tap on a live app's shortcut is expected to start this create-stream action, not the app's
     * launcher activity.
     */
    private static final String CREATE_LIVE_STREAM = "com.google.android.youtube.intent.action.CREATE_LIVE_STREAM";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Removing this file under the app's data folder keeps state stored by an earlier test in
        // the same JVM out of this one.
        new File("/data/data/com.teltario.selfiemaster/files/beautylive").delete();
        Robolectric.setupContentProvider(BeautyLiveDbStubProvider.class, BeautyLiveDbStubProvider.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The device's front camera offers a 16:9 preview size.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.release();
        // An installed live app that the white list names.
        PackageInfo live = new PackageInfo();
        live.packageName = LIVE_APP.getPackageName();
        live.applicationInfo = new ApplicationInfo();
        live.applicationInfo.packageName = LIVE_APP.getPackageName();
        // Installing the package, adding its activity with a MAIN/LAUNCHER filter and giving it an
        // icon makes the app resolvable as an installed app with a launcher entry.
        shadowOf(app.getPackageManager()).installPackage(live);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LIVE_APP);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LIVE_APP, launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon(LIVE_APP.getPackageName(), new ColorDrawable(Color.MAGENTA));
    }

    /** The shortcut grid once the app list and the favourites have been loaded (on threads of their own). */
    private static GridView loadedGrid(BeautyLiveActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.live_shortcut_page_grid);
        RecyclerView favourites = activity.findViewById(R.id.main_page_favorite_shortcut_list);
        // Polls up to 250 times at 20 ms, idling the main looper each time so results posted back
        // by the loading threads are applied; it returns the grid even if an adapter is still
        // null.
        for (int i = 0; i < 250 && (grid.getAdapter() == null || favourites.getAdapter() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid;
    }

    @Test
    public void previewLevelBarAndLiveAppShortcuts() throws Exception {
        BeautyLiveActivity activity = Robolectric.buildActivity(BeautyLiveActivity.class).setup().get();
        GridView grid = loadedGrid(activity);

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        BeautyIntensityBar bar = activity.findViewById(R.id.beauty_intensity_bar);
        // Index 6 is expected to store level 6 and a stored int of 145 + (60 << 9) = 145 + 30720 =
        // 30865.
        bar.setActiveIntensityIndex(6);
        assertEquals(6, BeautyLivePreferences.getLevel(activity));
        assertEquals(145 + (60 << 9), BeautyLiveFileNode.readStoredInt(activity, -1));

        assertEquals(1, grid.getAdapter().getCount());
        RecyclerView favourites = activity.findViewById(R.id.main_page_favorite_shortcut_list);
        assertEquals(1, favourites.getAdapter().getItemCount());
        // A fresh cell from the adapter, built with no view to reuse, is clicked directly without
        // laying out the grid.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(CREATE_LIVE_STREAM, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen is picked by the Setting extra, the same value the settings screen
        // test passes.
        assertEquals("FBS_BeautyLive", settings.getStringExtra("Setting"));
    }

    @Test
    public void withTheFloatingButtonOffATapAsksFirstAndIgnoreLaunchesTheApp() throws Exception {
        // The preference is written before the activity is built, so the screen reads it already
        // off.
        BeautyLivePreferences.setEnabled(app, false);
        BeautyLiveActivity activity = Robolectric.buildActivity(BeautyLiveActivity.class).setup().get();
        GridView grid = loadedGrid(activity);

        grid.getAdapter().getView(0, null, grid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may start before the dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button still launches the live app, with the same create-stream action as
        // the direct tap.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CREATE_LIVE_STREAM, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
