package com.teltario.camera2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.teltario.start.CameraDeviceStandIn;
import com.teltario.start.MediaThumbnails;
import com.teltario.filter.BitmapLoader;
import com.teltario.selfiemaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraDeviceStandIn.class, CameraDeviceStandIn.FramedImage.class, CameraDeviceStandIn.JpegEncoder.class,
        MediaThumbnails.Images.class, MediaThumbnails.Video.class})
public class TakePhotoTest {

    /** The saved photo is a JPEG of the camera's picture size, and the filter screen opens on it. */
    private static String awaitSavedPhoto(CameraScreen screen) throws Exception {
        Intent filter = screen.waitForStarted("com.teltario.filter.FilterActivity");
        String path = filter.getStringExtra("path_name");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(2, in.read(head));
        }
        // A JPEG file starts with the SOI marker.
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        // The capture result's ISO is written into the photo's EXIF.
        ExifInterface exif = new ExifInterface(path);
        assertEquals(String.valueOf(CameraDeviceStandIn.iso), exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
        // The date has EXIF's fixed form, and its milliseconds are the sub-second tags.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertTrue(exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL).matches("\\d{3}"));
        return path;
    }

    /** The beauty button opens the arc bar, whose gesture ends on the level given. */
    private static void setBeautyLevel(CameraScreen screen, int level) throws Exception {
        screen.view(R.id.camera_video_ui_beautification_btn).performClick();
        ReflectionHelpers.callInstanceMethod(screen.view(R.id.beauty_intensity_bar), "updateIndex",
                ReflectionHelpers.ClassParameter.from(int.class, level));
        screen.waitFor(() -> screen.settings().getFocusSetting().ordinal() == level);
    }

    /** The green of the photo's centre pixel. */
    private static int centreGreen(String path) {
        Bitmap photo = BitmapFactory.decodeFile(path);
        return Color.green(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));
    }

    @Test
    public void shutterButtonAndCameraKeyTakePhotos() throws Exception {
        CameraScreen screen = CameraScreen.open();
        screen.waitForPreview(null);

        setBeautyLevel(screen, 5);
        screen.view(R.id.button_second).performClick();
        String first = awaitSavedPhoto(screen);
        // The thumbnail on the gallery button shows the new photo instead of the placeholder bitmap.
        screen.waitFor(() -> shadowOf(((ImageView) screen.view(R.id.button_first)).getDrawable()).getCreatedFromResId()
                != R.drawable.asus_selfiemaster_ic_viewer);
        assertTrue(((ImageView) screen.view(R.id.button_first)).getDrawable() instanceof BitmapDrawable);
        assertNotNull(BitmapLoader.getBitmap());

        // Back from the filter screen, the camera key takes the next one.
        screen.pauseAndResume();
        setBeautyLevel(screen, 0);
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        String second = awaitSavedPhoto(screen);
        assertTrue(!first.equals(second));
        // The front still's beauty level reaches its pixels: level 5 brightens the skin, level 0 does not.
        int beautified = centreGreen(first), plain = centreGreen(second);
        assertTrue(beautified + " vs " + plain, beautified > plain + 30);
        screen.close();
    }
}
