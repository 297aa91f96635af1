/*
 * Drives the photo viewer end to end under Robolectric against MediaStoreStubProvider. Files
 * written into the camera folder with staggered modification times become pager pages ordered
 * newest first. The big test checks the opening position, swiping, share, delete, edit and video
 * play, and the second test checks that the viewer stays open when storage permissions are
 * granted. The helpers write sample files, pump the main looper until a condition holds, map a
 * file to its media store URI and check that visible pages have decoded their pictures. Each test
 * sets a system property to bind real services and resets shared storage; tearDown clears the
 * property again.
 */
package com.teltario.mediaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.teltario.filter.FilterActivity;
import com.teltario.start.MediaScannerShadow;
import com.teltario.microfilm.preview.ShareActivity;
import com.teltario.selfiemaster.R;
import com.teltario.stubs.MediaStoreStubProvider;
import com.teltario.stubs.SharedStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class PhotoViewActivityTest {

    /**
     * Writes a sample file and stamps its modification time, which sets its place in the viewer's
     * newest-first order. A name ending in .jpg gets a real 640 by 480 JPEG, and any other name
     * gets 512 zero bytes.
     */
    private static File write(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".jpg")) {
                // wider than the screen: the viewer shows it through its subsampled view
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[512]);
            }
        }
        // Stamped after the stream has closed, so writing the content cannot move the time again.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Polls up to 500 rounds. Each round sleeps 10 ms of real time for background work and
     * advances the main looper clock by 50 ms. The final assertion makes a timeout fail the test
     * instead of letting it go on.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.call());
    }

    private static Uri imageUri(Activity activity, File file) {
        // Finds the store row whose DATA column equals the file path and turns its id into a
        // content URI, so the file must already have a row in the store.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
    }

    /** Each photo page the pager holds shows its picture (its subsampled view stays unready when it cannot read it). */
    private static boolean picturesShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            SubsamplingScaleImageView photo = pager.getChildAt(i).findViewById(R.id.mediaviewer_frg_subsampling_photo_view);
            // Only visible views count, so a page that hides its subsampled view never holds the
            // check back.
            if (photo.getVisibility() == View.VISIBLE && !photo.isReady()) return false;
        }
        return true;
    }

    @After
    public void tearDown() {
        // Cleared after every test so the flag set inside a test does not carry over to other
        // tests in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void browsesDeletesEditsSharesAndPlaysCameraMedia() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        SharedStorage.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Media store queries and deletes go to MediaStoreStubProvider, and PhotoPickerProvider is
        // registered under its own authority.
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PhotoPickerProvider.class, "com.teltario.mediaviewer.PhotoPickerProvider");
        File camera = new File(ImageStorage.DCIM_CAMERA_PATH);
        camera.mkdirs();
        long now = System.currentTimeMillis();
        // The stamps are 10 s apart, giving the order IMG_3, IMG_2, VID_1, IMG_0 at indexes 0 to
        // 3. The later index checks rely on this order.
        File newest = write(camera, "IMG_3.jpg", now - 10_000);
        File middle = write(camera, "IMG_2.jpg", now - 20_000);
        write(camera, "VID_1.mp4", now - 30_000);
        write(camera, "IMG_0.jpg", now - 40_000);

        ArrayList<String> selected = new ArrayList<>();
        selected.add(middle.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                .putExtra("SELECTED_PATHS", selected);
        final PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        final ViewPager pager = activity.findViewById(R.id.mediaviewer_viewpager);
        // Waits until all four files have become pages and the visible photos have decoded.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4 && picturesShown(pager));
        // the viewer opens on the photo the picker handed over: newest first, so index 1
        assertEquals(1, pager.getCurrentItem());

        // swipe to the oldest photo, then back to the newest, which shows its picture again, and share it
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back to page 0 after visiting page 3 checks that its picture decodes again before
        // the share.
        pager.setCurrentItem(0);
        waitUntil(() -> picturesShown(pager));
        assertEquals(0, activity.getCurrentIndex());
        activity.findViewById(R.id.mediaviewer_share_action).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // Share hands over the content URI of the current photo, not its file path.
        assertEquals(imageUri(activity, newest), share.getData());

        // delete asks, then the photo leaves the media store and the pager
        activity.findViewById(R.id.mediaviewer_delete_action).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With IMG_3 gone, the order becomes IMG_2, VID_1, IMG_0, so page 0 is the middle photo
        // the edit step expects.
        waitUntil(() -> pager.getAdapter().getCount() == 3 && picturesShown(pager));
        assertFalse(newest.exists());

        // edit opens the filter screen; the pager jumps to the photo it returns
        pager.setCurrentItem(0);
        activity.findViewById(R.id.mediaviewer_edit_action).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(middle.getPath(), edit.getStringExtra("path_name"));
        // Its stamp of now minus 25 s falls between IMG_2 at minus 20 s and VID_1 at minus 30 s.
        // Once loaded, it takes index 1 and the count goes back to 4.
        File filtered = write(camera, "SelfieMaster-1.jpg", now - 25_000);
        Uri filteredUri = imageUri(activity, filtered);
        // The change notice on the new URI and the activity result carrying that URI are both
        // delivered. The wait then expects 4 pages with the pager on index 1.
        activity.getContentResolver().notifyChange(filteredUri, null);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(filteredUri));
        waitUntil(() -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 1);

        // a video page's play button opens the player in mode 3
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View play = null;
        // Scans every held child because the pager also keeps neighbouring pages as children. The
        // last visible play button found is the one clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.mediaviewer_frg_play_btn);
            if (button != null && button.getVisibility() == View.VISIBLE) play = button;
        }
        play.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(3, player.getIntExtra("video_play_mode", 0));
        assertTrue(player.getStringExtra("video_path").endsWith("VID_1.mp4"));
    }

    /** The storage permissions granted in the system dialog, the viewer stays open. */
    @Test
    public void grantingStoragePermissionsKeepsViewerOpen() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        SharedStorage.reset();
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PhotoPickerProvider.class, "com.teltario.mediaviewer.PhotoPickerProvider");
        File camera = new File(ImageStorage.DCIM_CAMERA_PATH);
        camera.mkdirs();
        write(camera, "IMG_1.jpg", System.currentTimeMillis());
        // The activity is built before the grant, and the grant result is then delivered by hand
        // the way the system dialog would deliver it.
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(0, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
    }
}
