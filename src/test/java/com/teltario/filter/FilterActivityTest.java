/*
 * Exercises the filter screen on a photo in DCIM/Camera. startOnAPhoto writes a 60×80 JPEG tagged
 * as rotated, opens FilterActivity on it and waits until it shows; the tests pick the filter at
 * position 1 and save. assertSavedInTheCameraFolder waits for the activity to finish and follows
 * its RESULT_OK intent's URI through the MediaStore provider to a SelfieMaster- file beside the
 * original. The second test lets the filter pre-render into DCIM/Camera/.tmp, recreates the
 * activity as on rotation, and checks that saving still works after those files are cleared.
 */
package com.teltario.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.teltario.selfiemaster.R;
import com.teltario.start.MediaScannerShadow;
import com.teltario.stubs.MediaStoreStubProvider;
import com.teltario.stubs.SharedStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaScannerShadow.class)
public class FilterActivityTest {

    private static File cameraDir() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }

    /**
     * Every call resets SharedStorage and registers the provider again, so each test starts from
     * the same single photo.
     */
    private static ActivityController<FilterActivity> startOnAPhoto() throws Exception {
        SharedStorage.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        File cameraDir = cameraDir();
        cameraDir.mkdirs();
        File photo = new File(cameraDir, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // stored portrait, turned by 90 degrees as a camera tags it: upright it is landscape
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the image is turned 90° clockwise for display, so the stored
        // 60×80 picture shows as 80×60.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class)
                .putExtra("path_name", photo.getPath());
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        showThePhoto(controller);
        return controller;
    }

    private static void showThePhoto(ActivityController<FilterActivity> controller) throws InterruptedException {
        // Window focus is delivered explicitly, since setup() does not report it; the wait for the
        // photo comes after it.
        controller.windowFocusChanged(true);
        View progress = controller.get().findViewById(R.id.pgbar);
        // Up to 500 polls of 10 ms; the loop ends early once pgbar is no longer shown and
        // otherwise times out silently.
        for (int i = 0; i < 500 && progress.isShown(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertSavedInTheCameraFolder(FilterActivity activity) throws InterruptedException {
        // Saving finishes the activity, so isFinishing marks the end of the save; idling the main
        // looper each turn lets the result be set.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        assertNotNull(uri);
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File saved = new File(c.getString(0));
            // The parent must be DCIM/Camera itself, not a subfolder such as .tmp.
            assertEquals(cameraDir(), saved.getParentFile());
            assertTrue(saved.getName().startsWith("SelfieMaster-"));
            assertTrue(saved.exists());
        }
    }

    @Test
    public void savesTheChosenFilterIntoTheCameraFolder() throws Exception {
        ActivityController<FilterActivity> controller = startOnAPhoto();
        FilterActivity activity = controller.get();
        Drawable preview = ((ImageView) activity.findViewById(R.id.filter_preview)).getDrawable();
        // Wider than tall shows the preview applied the EXIF rotation: 80 by 60 rather than 60 by
        // 80.
        assertTrue(preview.getIntrinsicWidth() > preview.getIntrinsicHeight());

        RecyclerView strip = activity.findViewById(R.id.filter_rcv);
        assertEquals(16, strip.getAdapter().getItemCount());
        // Both tests select the strip entry at position 1.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Idling runs the work the click posted before the save button is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.filter_save).performClick();
        assertSavedInTheCameraFolder(activity);
    }

    @Test
    public void savesAPreRenderedFilterAfterTheScreenTurns() throws Exception {
        ActivityController<FilterActivity> controller = startOnAPhoto();
        RecyclerView strip = controller.get().findViewById(R.id.filter_rcv);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // wait until the filter is pre-rendered into the hidden folder
        for (int i = 0; i < 500 && ((int[]) ReflectionHelpers.getField(controller.get(), "saveStates"))[1] != 2; i++) {
            Thread.sleep(10);
        }
        File[] rendered = new File(cameraDir(), ".tmp").listFiles();
        // Exactly one file in .tmp: only the chosen filter was pre-rendered.
        assertEquals(1, rendered.length);

        // recreate() destroys the activity and builds a new one, as a configuration change would.
        controller.recreate();
        // the turned-away screen clears its files on a thread of its own
        for (int i = 0; i < 100 && rendered[0].exists(); i++) {
            Thread.sleep(10);
        }
        // The recreated instance is given focus and loaded the same way as the first before
        // saving.
        showThePhoto(controller);
        controller.get().findViewById(R.id.filter_save).performClick();
        assertSavedInTheCameraFolder(controller.get());
    }
}
