package com.teltario.microfilm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.teltario.microfilm.layout.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MicroFilmImplTest {

    private static File writePng(File dir, String name, int w, int h) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void holdsPickedPhotosDecodedFromTheirFiles() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MicroFilmImpl app = (MicroFilmImpl) activity.getApplication();
        File dir = activity.getCacheDir();
        File tall = writePng(dir, "tall.png", 300, 2400);
        File wide = writePng(dir, "wide.png", 400, 300);

        final ArrayList<MediaItem> reported = new ArrayList<>();
        for (File file : Arrays.asList(tall, wide)) {
            app.addMediaItem(new MediaItem(activity, file.getPath(), reported::add));
        }
        for (int i = 0; i < 500 && reported.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, reported.size());

        MediaItem tallItem = app.getMediaItems().get(0);
        assertTrue(tallItem.isLoaded);
        assertEquals(MediaItem.ORIENTATION_PORTRAIT, tallItem.orientation);
        assertTrue(tallItem.getImage().getHeight() <= app.maxSize);
        assertFalse(app.getMediaItems().get(1).orientation == MediaItem.ORIENTATION_PORTRAIT);
        // numbered in list order, with their paths in the same order
        app.sortMediaItems();
        app.updateFilePaths();
        assertEquals(1, app.getMediaList().get(1).trackId);
        assertEquals(Arrays.asList(tall.getPath(), wide.getPath()), app.getFilePaths());

        app.clearMediaItems();
        assertEquals(0, app.getImageList().size());
        assertTrue(app.getFilePaths().isEmpty());
    }
}
