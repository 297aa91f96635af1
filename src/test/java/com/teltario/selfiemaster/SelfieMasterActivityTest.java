/*
 * Tests the app's main page activity. A first launch with no launch preferences sends the user to
 * PermissionCheckActivity, finishes, and schedules one background job that a second launch does
 * not schedule again. The other tests call markLaunched to skip that path. They check the styled
 * title, that the background colour changes across pause and resume, and which screen and extras
 * each tile starts. They also check that the tile for another app appears only when that app's
 * package is installed.
 */
package com.teltario.selfiemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.CollageActivity;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.photopicker.PhotoPickerActivity;
import com.teltario.selfiemaster.camera.CameraActivity;
import com.teltario.selfiemaster.live.BeautyLiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelfieMasterActivityTest {

    /**
     * Sets both launch flags, so the activity stays on the main page instead of taking the
     * first-launch path. commit is synchronous, so the values are in place when the activity is
     * built.
     */
    private static void markLaunched() {
        RuntimeEnvironment.getApplication().getSharedPreferences("launch", Context.MODE_PRIVATE).edit()
                .putBoolean("has_been_launched", true).putBoolean("update_db_jb_scheduled", true).commit();
    }

    /**
     * Clicks a view and returns the intent it started. getNextStartedActivity consumes the queue,
     * so each call sees only the intent from its own click.
     */
    private static Intent click(SelfieMasterActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstLaunchGoesToPermissionCheckAndSchedulesDbUpdateOnce() {
        // Only create is run; the redirect and the job scheduling are expected to happen within
        // it.
        SelfieMasterActivity first = Robolectric.buildActivity(SelfieMasterActivity.class).create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("needRestartApp", false));
        assertTrue(first.isFinishing());

        JobScheduler scheduler = (JobScheduler) first.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1001, scheduler.getAllPendingJobs().get(0).getId());
        // All jobs are cancelled before the second launch. An empty pending list afterwards
        // therefore shows that the second launch scheduled nothing, rather than the first job
        // still lingering.
        scheduler.cancelAll();
        // This launch depends only on state that the first launch stored, since no flags are
        // written by hand in this test.
        SelfieMasterActivity second = Robolectric.buildActivity(SelfieMasterActivity.class).setup().get();
        assertFalse(second.isFinishing());
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void mainPageShowsTitleRotatesBackgroundAndTilesOpenTheirScreens() {
        markLaunched();
        ActivityController<SelfieMasterActivity> controller = Robolectric.buildActivity(SelfieMasterActivity.class).setup();
        SelfieMasterActivity activity = controller.get();

        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.main_page_title)).getText();
        assertEquals("SelfieMaster", title.toString());
        // The title carries two TypefaceSpans: a medium family from index 0 and a light family
        // from index 6. The first six characters are therefore styled apart from the rest.
        TypefaceSpan[] spans = title.getSpans(0, title.length(), TypefaceSpan.class);
        assertEquals("sans-serif-medium", spans[0].getFamily());
        assertEquals(6, title.getSpanStart(spans[1]));
        assertEquals("sans-serif-light", spans[1].getFamily());

        ImageView bg = activity.findViewById(R.id.selfie_master_main_page_bg_effect);
        int shown = ((GradientDrawable) bg.getDrawable()).getColor().getDefaultColor();
        // One pause and resume cycle must produce a different gradient colour, so the background
        // changes when the page comes back.
        controller.pause().resume();
        assertNotEquals(shown, ((GradientDrawable) bg.getDrawable()).getColor().getDefaultColor());

        Intent camera = click(activity, R.id.main_page_circle_item_camera);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("action_mode_camera", camera.getAction());
        // The same CameraActivity serves both the photo and the video tile; each tile chooses the
        // mode through the intent action.
        assertEquals("action_mode_video", click(activity, R.id.main_page_circle_item_video).getAction());

        Intent collage = click(activity, R.id.main_page_circle_item_collage);
        assertEquals(PhotoPickerActivity.class.getName(), collage.getComponent().getClassName());
        assertEquals(CollageActivity.class, collage.getSerializableExtra("NEXT_ACTIVITY_CLASS"));
        // The collage tile asks the picker for at most 9 photos and names CollageActivity as the
        // next screen.
        assertEquals(9, collage.getIntExtra("MAX_COUNT", 0));

        Intent movie = click(activity, R.id.main_page_circle_item_mini_movie);
        assertEquals(PhotoPickerActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(MicroMovieActivity.class, movie.getSerializableExtra("NEXT_ACTIVITY_CLASS"));
        // The movie tile's maximum comes from the application's maxMovieCount field, which
        // requires the application to be a MicroFilmImpl. The tile also adds a MiniMovieMode extra
        // of 1002.
        assertEquals(((MicroFilmImpl) activity.getApplication()).maxMovieCount, movie.getIntExtra("MAX_COUNT", -1));
        assertEquals(1002, movie.getIntExtra("MiniMovieMode", 0));

        Intent live = click(activity, R.id.main_page_circle_item_beauty_live);
        assertEquals(BeautyLiveActivity.class.getName(), live.getComponent().getClassName());
        // Without the other app's package installed, the tile view is absent from the layout, so
        // findViewById returns null.
        assertNull(activity.findViewById(R.id.main_page_circle_item_zenimoji));
    }

    @Test
    public void zenimojiTileOpensTheOtherAppWhereInstalled() {
        markLaunched();
        PackageInfo zenimoji = new PackageInfo();
        zenimoji.packageName = "com.teltario.zenimoji";
        zenimoji.applicationInfo = new ApplicationInfo();
        zenimoji.applicationInfo.packageName = zenimoji.packageName;
        // Installing a package info through the shadow package manager is enough for the activity
        // to show the tile.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(zenimoji);
        SelfieMasterActivity activity = Robolectric.buildActivity(SelfieMasterActivity.class).setup().get();

        Intent intent = click(activity, R.id.main_page_circle_item_zenimoji);
        // The launched component is a fixed class inside the installed package, and the intent
        // carries a boolean extra marking where the launch came from.
        assertEquals("com.teltario.zenimoji.main.ZeniMainActivity", intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("FROM_SELFIEMASTER", false));
    }
}
