/*
 * Exercises the photo picker screen with native graphics, a stub media store provider and files
 * written to the emulated external storage. setUp grants the storage permissions, registers the
 * stub provider under the media store authority and writes three JPEGs into Pictures, one carrying
 * an EXIF orientation tag. The first test checks that the tagged thumbnail is shown upright and
 * that selection stops at the requested maximum. It also checks which screens the next button and
 * a long press start. The second test checks camera mode, where a single tap moves straight on.
 */
package com.teltario.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.CollageActivity;
import com.teltario.selfiemaster.R;
import com.teltario.stubs.MediaStoreStubProvider;
import com.teltario.stubs.SharedStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerActivityTest {

    /**
     * Writes a blank 64 by 48 bitmap as a JPEG at quality 90, creating the directory first. A
     * false result from mkdirs is ignored, which covers calls where the directory already exists.
     */
    static File writeJpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Before
    public void setUp() throws Exception {
        SharedStorage.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the stub provider under MediaStore.AUTHORITY, so media store queries made
        // through the content resolver reach it.
        Robolectric.setupContentProvider(MediaStoreStubProvider.class, MediaStore.AUTHORITY);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        for (String name : new String[]{"b.jpg", "c.jpg"}) writeJpeg(pictures, name);
        // a.jpg: its left half red as stored, tagged as a camera tags a photo to be turned by 90 degrees
        Bitmap leftRed = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        leftRed.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(leftRed);
        // Clipping to x from 0 to 32 of the 64-pixel width makes drawColor paint only the left
        // half red over the black fill.
        canvas.clipRect(0, 0, 32, 48);
        canvas.drawColor(Color.RED);
        File tagged = new File(pictures, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(tagged)) {
            leftRed.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(tagged.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // saveAttributes rewrites the file in place, so the tag is on disk before the picker reads
        // it.
        exif.saveAttributes();
    }

    /**
     * A loose red test, because JPEG compression shifts colours: red must be above 200 and green
     * below 60, and blue is not checked. Black fails because its red is 0.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    @Test
    public void picksUpToMaxCountAndStartsTheNextScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("MAX_COUNT", 2)
                .putExtra("NEXT_ACTIVITY_CLASS", CollageActivity.class)
                .putExtra("PHOTO_BUFFER", true)
                .putExtra("TITLE_RES_ID", R.string.empty_string);
        // MAX_COUNT of 2, with three photos on disk, is what makes the third tap be refused below.
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.rcvPhotoPicker);
        assertEquals(3, grid.getAdapter().getItemCount());
        // the tagged photo's thumbnail is turned upright: its red half comes out on top
        int turned = 0;
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pivThumbnail);
            // Thumbnails arrive asynchronously, so each one is polled up to 500 times at 10 ms,
            // about 5 seconds, until a BitmapDrawable appears. The cast below fails if none does.
            for (int wait = 0; wait < 500 && !(thumbnail.getDrawable() instanceof BitmapDrawable); wait++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            int w = shown.getWidth(), h = shown.getHeight();
            // A thumbnail counts as the turned photo if its top-centre or left-middle sample is
            // red. Turning the left-red image by 90 degrees puts the red half on top, so the
            // top-right quarter must be red and the bottom-left quarter must not be. The blank
            // photos have no red and are skipped.
            if (isRed(shown.getPixel(w / 2, h / 4)) || isRed(shown.getPixel(w / 4, h / 2))) {
                assertTrue(isRed(shown.getPixel(w * 3 / 4, h / 4)));
                assertFalse(isRed(shown.getPixel(w / 4, h * 3 / 4)));
                turned++;
            }
        }
        // Exactly one of the three thumbnails passes, matching the single tagged file.
        assertEquals(1, turned);
        // Tapping all three in adapter order selects the first two and reaches the limit on the
        // third.
        for (int i = 0; i < 3; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the third photo is refused with the code's message
        assertEquals("You can select up to 2 photos", ShadowToast.getTextOfLatestToast());
        // The counter reads selected count over maximum.
        assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.txtInformation)).getText().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rcvPhotoSelected)).getAdapter().getItemCount());

        activity.findViewById(R.id.rloNext).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CollageActivity.class.getName(), next.getComponent().getClassName());
        // The selections are handed on as file system paths; the first one must name a file that
        // exists.
        ArrayList<String> paths = next.getStringArrayListExtra("SELECTED_PATHS");
        assertEquals(2, paths.size());
        assertTrue(new File(paths.get(0)).exists());
        assertEquals(2, next.getIntExtra("MAX_COUNT", 0));

        // a long press previews the photo
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // getNextStartedActivity removes intents from the started queue as it returns them. After
        // the next-screen intent was taken above, this call returns the one started by the long
        // press.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.teltario.photopicker.PhotoViewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void cameraModeListsCameraPhotosAndVideosAndOneTapGoesOn() throws Exception {
        // These files go under DCIM/Camera, apart from the three in Pictures from setUp. A grid
        // count of 2 shows that camera mode lists only this folder's photo and video.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        writeJpeg(camera, "IMG_1.jpg");
        // The video file is 512 zero bytes rather than a playable video, yet it is still expected
        // in the list.
        try (FileOutputStream out = new FileOutputStream(new File(camera, "VID_1.mp4"))) {
            out.write(new byte[512]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class)
                .putExtra("CAMERA_MODE", true)
                .putExtra("NEXT_ACTIVITY_CLASS", com.teltario.mediaviewer.PhotoViewActivity.class);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.rcvPhotoPicker);
        assertEquals(2, grid.getAdapter().getItemCount());
        // No MAX_COUNT is given in camera mode; one tap starts the next screen directly, with a
        // one-item path list.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.teltario.mediaviewer.PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getStringArrayListExtra("SELECTED_PATHS").size());
    }
}
