/*
 * Checks the review screen for a freshly recorded clip opened in play mode 2. Saving moves the
 * clip to a named MP4 in the camera folder, registers it in the media store and closes the screen,
 * while going back deletes the clip and closes. recordClip resets shared storage, so each test
 * starts with only its own 1024-byte clip.
 */
package com.teltario.mediaviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import com.teltario.start.MediaScannerShadow;
import com.teltario.selfiemaster.R;
import com.teltario.stubs.MediaStoreStubProvider;
import com.teltario.stubs.SharedStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class VideoPlayActivityTest {

    private static File recordClip() throws Exception {
        // The reset returns the storage root, and the camera folder is built under it.
        File cameraDir = new File(SharedStorage.reset(), "DCIM/Camera");
        cameraDir.mkdirs();
        File clip = new File(cameraDir, ".clip.self");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1024]);
        }
        return clip;
    }

    /**
     * Opens the player on the clip through the path and mode extras, then runs it through setup so
     * its buttons are ready to click.
     */
    private static VideoPlayActivity review(File clip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("video_path", clip.getPath())
                .putExtra("video_play_mode", 2);
        return Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
    }

    @Test
    public void savesTheRecordedClipIntoTheCameraFolder() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        File clip = recordClip();
        File cameraDir = clip.getParentFile();
        VideoPlayActivity activity = review(clip);

        activity.findViewById(R.id.mediaviewer_vcv_save).performClick();
        // Polls up to 200 rounds of 10 ms, idling the main looper each time, and stops early once
        // the activity is finishing. The assertions below then check the outcome.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        File saved = new File(cameraDir, "SelfieMaster-clip.mp4");
        assertTrue(saved.exists());
        assertFalse(clip.exists());
        assertTrue(activity.isFinishing());
        // Exactly one video row must carry the saved path, so a missing or repeated insert fails
        // the count.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DATA + "=?", new String[]{saved.getPath()}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void backDeletesTheTemporaryClip() throws Exception {
        File clip = recordClip();
        VideoPlayActivity activity = review(clip);

        // No looper idling follows the click, so the deletion and the finish must both happen
        // within the click itself.
        activity.findViewById(R.id.mediaviewer_vcv_back).performClick();

        assertFalse(clip.exists());
        assertTrue(activity.isFinishing());
    }
}
